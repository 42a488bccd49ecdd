/*
 * Main screen. A bottom navigation switches among the home, notifications and wallet fragments,
 * and a drawer opens the collection, category, notification, login and profile screens while its
 * header mirrors the account. Fragments are built once per tag and kept in fragmentCache.
 * primaryFragment names the fragment on screen, so each switch hides it, shows or adds the target,
 * and then reassigns it. An AccountListener, registered in onCreate and removed in onDestroy,
 * refreshes the header on login changes and uploads category changes after a login. Results from
 * the offer detail and profile screens update the like flag in the visible home list or refresh
 * the header.
 */
package com.peldadex.cashback

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.peldadex.cashback.account.AccountListener
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.bean.Category
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.dialog.RegistPromptDialog
import com.peldadex.cashback.fragment.HomeFragment
import com.peldadex.cashback.fragment.NotificationsFragment
import com.peldadex.cashback.fragment.WalletFragment
import com.peldadex.cashback.util.AnalyticsUtils
import com.peldadex.cashback.util.PreferenceUtils
import com.peldadex.cashback.view.CircleImageView
import java.io.File

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * These codes are matched in onActivityResult below; CollectionActivity also starts offer
         * detail with the offer code through its getter.
         */
        private val REQUEST_CODE_OFFER = 1
        private val REQUEST_CODE_SECOND = 2
        private val REQUEST_CODE_PROFILE = 3

        fun getOfferRequestCode(): Int {
            return REQUEST_CODE_OFFER
        }

        fun getSecondRequestCode(): Int {
            return REQUEST_CODE_SECOND
        }

        fun getProfileRequestCode(): Int {
            return REQUEST_CODE_PROFILE
        }
    }

    /**
     * Set in onCreate before any navigation or result can read it; showFragment hides it and then
     * replaces it with the new target.
     */
    lateinit var primaryFragment: Fragment
    /**
     * Simple class names serve as fragmentCache keys and also as fragment manager tags.
     */
    val homeTag: String = HomeFragment::class.java.simpleName
    val notificationsTag: String = NotificationsFragment::class.java.simpleName
    val walletTag: String = WalletFragment::class.java.simpleName

    /**
     * Keeps one instance per tag for the activity's lifetime, so switching tabs reuses fragments
     * along with their state.
     */
    private val fragmentCache = HashMap<String, Fragment>()

    private val loginStateListener = object : AccountListener {
        // Runs on every login or logout; the header is refreshed in both cases, but categories are
        // uploaded only after a login.
        override fun onAccountChanged(isLoggedIn: Boolean) {
            updateUserInfo()
            if (isLoggedIn) {
                // update category list
                Category.uploadChangedCategories()
            }
        }
    }

    private val navigationListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // Each branch shows the search bar only for home, switches the fragment, logs one
            // analytics event, and returns true so the item appears selected; any other item id
            // returns false.
            when (item.itemId) {
                R.id.navigation_home -> {
                    findViewById<TextView>(R.id.search_normal).visibility = View.VISIBLE
                    val fragment = findOrCreateFragment(homeTag)
                    showFragment(fragment, homeTag)

                    //Analytics each button
                    val args = Bundle()
                    args.putInt("click_button_home", 1)
                    trackEvent("click_button_home", args)
                    return true
                }

                R.id.navigation_notifications -> {
                    findViewById<TextView>(R.id.search_normal).visibility = View.GONE

                    val fragment = findOrCreateFragment(notificationsTag)
                    showFragment(fragment, notificationsTag)

                    //Analytics each button
                    val args = Bundle()
                    args.putInt("click_button_noti", 1)
                    trackEvent("click_button_noti", args)
                    return true
                }

                R.id.navigation_wallet -> {
                    findViewById<TextView>(R.id.search_normal).visibility = View.GONE

                    val fragment = findOrCreateFragment(walletTag)
                    showFragment(fragment, walletTag)

                    //Analytics each button
                    val args = Bundle()
                    args.putInt("click_button_wallet", 1)
                    trackEvent("click_button_wallet", args)
                    return true
                }
            }
            return false
        }

    }

    /**
     * Looks up the cache by tag and builds the fragment on a miss. Any tag other than
     * notifications or wallet gets a HomeFragment; for example, the first call with homeTag
     * creates HomeFragment.newInstance() and stores it under that tag.
     */
    private fun findOrCreateFragment(tag: String): Fragment {
        var fragment = fragmentCache[tag]
        if (fragment == null) {
            // need create
            fragment = when (tag) {
                notificationsTag -> {
                    NotificationsFragment.newInstance()
                }
                walletTag -> {
                    WalletFragment.newInstance()
                }
                else -> {
                    HomeFragment.newInstance()
                }
            }
            fragmentCache.set(tag, fragment)
        }
        return fragment
    }

    /**
     * Analytics is initialized before every event, so each navigation click calls initialize again
     * with this activity.
     */
    private fun trackEvent(event: String, params: Bundle) {
        AnalyticsUtils.initialize(this)
        AnalyticsUtils.logEvent(event, params)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An intent with go_wallet set selects the wallet item, which fires navigationListener and
        // switches fragments the same way a tap would.
        if (intent?.getBooleanExtra("go_wallet", false) == true) {
            findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(R.id.navigation_wallet)
        }
    }

    override fun onResume() {
        super.onResume()
        // Upload the notification token
        AccountManager.uploadNotificationToken()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so the listener, which calls updateUserInfo on
        // this activity, stops receiving changes after it is destroyed.
        AccountManager.removeAccountListener(loginStateListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(
            navigationListener)
        // Home is added directly rather than through showFragment, because there is no previous
        // fragment to hide yet.
        primaryFragment = findOrCreateFragment(homeTag)
        addFragment(primaryFragment, homeTag)

        findViewById<ImageButton>(R.id.menu_slider).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START)
        }

        findViewById<TextView>(R.id.search_normal).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.menu_collection).setOnClickListener {
            // The collection requires a login; otherwise the login screen opens, and the user must
            // reopen the collection afterwards.
            if (AccountManager.isLoggedIn) {
                val intent = Intent(this, CollectionActivity::class.java)
                startActivity(intent)
            } else {
                val logIn = Intent(this, LoginActivity::class.java)
                startActivity(logIn)
            }
        }

        findViewById<LinearLayout>(R.id.menu_favorite).setOnClickListener {
            val intent = Intent(this, SelectCategrary::class.java)
            // from_setting marks the drawer entry, unlike the first-launch guides below, which
            // start the same screens without it.
            intent.putExtra("from_setting", true)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.menu_notification).setOnClickListener {
            val intent = Intent(this, OpenNotificationActivity::class.java)
            intent.putExtra("from_setting", true)
            startActivity(intent)
        }
        // guide_user defaults to false, so the guides open on every creation until true is stored.
        if (!PreferenceUtils.getBoolean("guide_user",false)) {
            // Started first, the notification guide lies under the category guide and shows once it closes.
            startActivity(Intent(this, OpenNotificationActivity::class.java))
            startActivity(Intent(this, SelectCategrary::class.java))
        }

        findViewById<LinearLayout>(R.id.menu_login).setOnClickListener {
            // One entry toggles: when logged in it logs out, and when logged out it opens the
            // login screen; its label is set in updateUserInfo.
            if (AccountManager.isLoggedIn) {
                AccountManager.logout()
            } else {
                val logIn = Intent(this, LoginActivity::class.java)
                startActivity(logIn)

            }
        }
        findViewById<LinearLayout>(R.id.menu_profile).setOnClickListener {
            // Opened for a result so that a successful return refreshes the drawer header in
            // onActivityResult.
            startActivityForResult(
                Intent(this, ProfileActivity::class.java),
                getProfileRequestCode()
            )
        }
        // The header is filled once before the listener is registered, so it is correct even if no
        // account change follows.
        updateUserInfo()
        // register login state listener
        AccountManager.addAccountListener(loginStateListener)

        findViewById<CircleImageView>(R.id.photo).setOnClickListener {
            startActivityForResult(
                Intent(this, ProfileActivity::class.java),
                getProfileRequestCode()
            )
        }
        // Prompt user to login when first launch app
        if (AccountManager.checkFirstLaunch()) {
            RegistPromptDialog(this).show()
        }
        // initialize categories
        Category.uploadChangedCategories()
    }

    /**
     * The name is always shown. The email, the logout label and the decoded avatar are shown only
     * when logged in; logging out clears the email and resets the photo to no_photo. An avatar
     * path that is null, empty or missing on disk leaves the current photo unchanged.
     */
    fun updateUserInfo() {
        findViewById<TextView>(R.id.tv_userName).text = AccountManager.user.name
        if (AccountManager.isLoggedIn) {
            findViewById<TextView>(R.id.tv_email).text = AccountManager.user.email
            findViewById<TextView>(R.id.tv_login_info).text = getString(R.string.login_out)
            // Load the photo from its saved path
            val imagPath = AccountManager.user.avatar
            if (imagPath != null && !imagPath.isEmpty()) {
                val imgFile = File(AccountManager.user.avatar!!)
                if (imgFile.exists()) {
                    findViewById<CircleImageView>(R.id.photo).setImageBitmap(
                        BitmapFactory.decodeFile(AccountManager.user.avatar!!)
                    )
                }
            }
        } else {
            findViewById<TextView>(R.id.tv_email).text = null
            findViewById<TextView>(R.id.tv_login_info).text = getString(R.string.login_in)
            findViewById<CircleImageView>(R.id.photo).setImageResource(R.mipmap.no_photo)
        }
    }

    private fun addFragment(fragment: Fragment, tag: String) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.fragmentContainer, fragment, tag)
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun showFragment(fragment: Fragment, tag: String) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The current fragment is hidden first; if the target is that same fragment, the later
        // show in this transaction keeps it visible.
        fragmentTransaction.hide(primaryFragment)

        if (fragment.isAdded) {
            fragmentTransaction.show(fragment)
        } else {
            fragmentTransaction.add(R.id.fragmentContainer, fragment, tag)
        }
        // The visibility hint is set by hand because hide and show alone do not change it.
        fragment.userVisibleHint = true

        fragmentTransaction.commitAllowingStateLoss()
        // Reassigned after the commit, so the next switch hides this fragment.
        primaryFragment = fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getSecondRequestCode() && resultCode == Activity.RESULT_OK) {
            if (primaryFragment is WalletFragment) {
            }

        }
        if (requestCode == getOfferRequestCode() && resultCode == Activity.RESULT_OK) {
            // The list is updated only when home is on screen. An id that is not in the adapter's
            // offers changes nothing, and a missing id extra reads as 0.
            if (primaryFragment is HomeFragment) {
                // The listed offer takes the like state that the detail screen hands back.
                val id = data!!.getIntExtra(OfferDetailActivity.extraOfferId, 0)
                (primaryFragment as HomeFragment).adapter.offers.find { it.id == id }
                        ?.liked = data.getBooleanExtra(OfferDetailActivity.extraOfferLike, false)
            }
        }
        if (requestCode == getProfileRequestCode() && resultCode == Activity.RESULT_OK) {
            // should update menu user info
            updateUserInfo()
        }
    }

    /**
     * Opened with the offer code so that onActivityResult can copy the like state back into the
     * home list.
     */
    fun openOffer(offer: Offer) {
        OfferDetailActivity.start(this, getOfferRequestCode(), offer)
    }
    override fun onSaveInstanceState(outState: Bundle?) {
        // Instance state is not saved
    }
}
