/*
 * Drives the account screens end to end under Robolectric against the TestBackend server. It
 * covers login, registration with an e-mailed code, logout, profile editing with camera and
 * gallery, and choosing favourite categories. Each test starts from setUp, which initializes the
 * backend, resets the app and gives the image directories a fresh external storage. Tests click
 * real views, build each next activity from the intent the previous one started, and hand results
 * back with receiveResult, so the order of clicks and deliveries follows the user's. Server
 * replies are awaited with waitUntil, and timers are advanced with idleFor on the main looper.
 */
package com.peldadex.cashback

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.peldadex.cashback.account.AccountListener
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.bean.Category
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.dialog.RegistPromptDialog
import com.peldadex.cashback.fragment.HomeFragment
import com.peldadex.cashback.util.PathUtils
import com.peldadex.cashback.util.PreferenceUtils
import com.peldadex.cashback.util.StorageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    @Before
    fun setUp() {
        // The value is unused; reading it makes sure TestBackend is initialized before resetApp
        // runs.
        TestBackend.url
        resetApp()
        // The external storage of each test is new: the app finds it again, as on a fresh install.
        StorageUtils::class.java.getDeclaredField("rootPath").apply { isAccessible = true }.set(StorageUtils, null)
        // Must come after the reset above, so the image directories are created under the new
        // storage.
        PathUtils.createDirectories()
    }

    @Test
    fun loginFromDrawer() {
        val token = TestBackend.account("login@example.com")
        // The server already records a like on offer 1 for this account, so the like can only show
        // once the app is logged in.
        TestBackend.post("offer_like", """{"offer": 1, "like": true}""", token)
        val main = main().get()
        val home = main.supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment
        waitUntil { home.adapter.offers.isNotEmpty() }
        // As a guest, the home list does not carry the account's like.
        assertFalse(home.adapter.offers.first { it.id == 1 }.liked)

        main.findViewById<View>(R.id.menu_login).performClick()
        // The login screen is built from the intent that the drawer item started, as the system
        // would do.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val email = login.findViewById<EditText>(R.id.email)
        val password = login.findViewById<EditText>(R.id.password)
        val button = login.findViewById<Button>(R.id.login)
        // An address without a top-level domain must leave the login button disabled.
        enabledOnlyForValidEmail(email, button, "login@example", "login@example.com")

        password.setText("short")
        button.performClick()
        assertEquals("Please enter at least 6 characters or Numbers", ShadowToast.getTextOfLatestToast())
        // A password under six characters is refused locally: a toast appears and the progress
        // dialog never opens.
        assertFalse(login.dialog.isShowing)
        password.setText("wrong12")
        button.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to log in with this e-mail and password" }
        // A wrong password is refused by the server, and the screen stays open for another try.
        assertFalse(login.isFinishing)

        password.setText("secret1")
        button.performClick()
        waitUntil { login.isFinishing }
        assertEquals(RESULT_OK, shadowOf(login).resultCode)
        val stored = CashDao.account!!
        assertEquals(listOf("login@example.com", "secret1", "email_no_check"), listOf(stored.email, stored.password, stored.state))
        assertTrue(AccountManager.isLoggedIn && stored.token == AccountManager.user.token)
        // The still-open main activity updates its drawer without being recreated.
        assertEquals("login@example.com", text(main, R.id.tv_email))
        assertEquals("Log out", text(main, R.id.tv_login_info))
        // After login, the home list shows the account's like on offer 1.
        waitUntil { home.adapter.offers.first { it.id == 1 }.liked }

        // A fresh login screen fills both fields from the stored account.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("login@example.com", text(again, R.id.email))
        assertEquals("secret1", text(again, R.id.password))
    }

    @Test
    fun registerFromFirstRunPromptOpensRewardsThenWallet() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // On a fresh install, main opens the category guide first and shows the registration
        // prompt dialog.
        assertEquals(SelectCategrary::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        (ShadowDialog.getLatestDialog() as RegistPromptDialog).findViewById<View>(R.id.btn_confirm).performClick()
        val regist = Robolectric.buildActivity(RegistAcitivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val email = regist.findViewById<EditText>(R.id.email)
        val getCode = regist.findViewById<Button>(R.id.getCode)
        // The same e-mail rule governs the get-code button on the registration screen.
        enabledOnlyForValidEmail(email, getCode, "new@example", "new@example.com")

        getCode.performClick()
        // The button is disabled as soon as the request is sent, before the server answers.
        assertFalse(getCode.isEnabled)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Send success, please check in your mail" }
        // The sent code is read back from the test server.
        val code = TestBackend.server.codeFor("new@example.com")!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // After 10 s of a 30 s countdown, the button reads "20 s".
        assertEquals("20 s", getCode.text.toString())
        email.setText("new@example.com")
        // Typing a valid address again does not re-enable the button while the countdown runs.
        assertFalse(getCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("Get code", getCode.text.toString())
        // At 30 s the countdown ends and restores both the label and the button.
        assertTrue(getCode.isEnabled)

        regist.findViewById<EditText>(R.id.password).setText("secret1")
        // Picks a six-digit code that can never equal the real one.
        regist.findViewById<EditText>(R.id.code).setText(if (code == "111111") "222222" else "111111")
        regist.findViewById<View>(R.id.register).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "The verification code is wrong" }
        regist.findViewById<EditText>(R.id.code).setText(code)
        regist.findViewById<View>(R.id.register).performClick()
        waitUntil { regist.isFinishing }
        assertTrue(AccountManager.isLoggedIn)
        assertEquals("new@example.com", CashDao.account!!.email)
        assertEquals("new@example.com", text(main, R.id.tv_email))

        // Without the register_rewards preference, registering opens the rewards screen.
        val rewardsIntent = shadowOf(regist).nextStartedActivity
        val rewards = Robolectric.buildActivity(RegisterRewardsActivity::class.java, rewardsIntent).setup().get()
        rewards.findViewById<View>(R.id.btn_check_here).performClick()
        val back = shadowOf(rewards).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // newIntent hands the intent to the existing MainActivity, which switches its bottom
        // navigation to the wallet tab.
        controller.newIntent(back)
        assertEquals(R.id.navigation_wallet, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun laterRegistrationFromLoginReturnsOk() {
        // With register_rewards already set, registering must not open the rewards screen, as
        // checked below.
        PreferenceUtils.putBoolean("register_rewards", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.goRegist).performClick()
        val started = shadowOf(login).nextStartedActivity
        val regist = Robolectric.buildActivity(RegistAcitivity::class.java, started).setup().get()
        val email = regist.findViewById<EditText>(R.id.email)
        TestBackend.account("taken@example.com")
        email.setText("taken@example.com")
        regist.findViewById<View>(R.id.getCode).performClick()
        // An e-mail that already has an account gets no code.
        waitUntil { ShadowToast.getTextOfLatestToast() == "This e-mail is already registered, please log in" }
        // Runs the main looper through 30 s, the countdown length, so the button is usable again
        // for the next address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        email.setText("later@example.com")
        regist.findViewById<View>(R.id.getCode).performClick()
        waitUntil { TestBackend.server.codeFor("later@example.com") != null }
        regist.findViewById<EditText>(R.id.password).setText("secret1")
        regist.findViewById<EditText>(R.id.code).setText(TestBackend.server.codeFor("later@example.com"))
        regist.findViewById<View>(R.id.register).performClick()
        waitUntil { regist.isFinishing }
        assertEquals(RESULT_OK, shadowOf(regist).resultCode)
        assertNull(shadowOf(regist).nextStartedActivity)
        // Passing the OK result back makes the login screen finish too.
        shadowOf(login).receiveResult(started, RESULT_OK, null)
        assertTrue(login.isFinishing)
    }

    @Test
    fun logoutFromDrawer() {
        AccountManager.saveUser("out@example.com", "secret1", TestBackend.account("out@example.com"), "email_no_check")
        // A 5-pixel avatar file that the logout is expected to delete.
        val avatar = image(File(PathUtils.saveImageDir(), "photo.png"), 5)
        AccountManager.updateProfile("Ann", avatar.absolutePath)
        val main = main().get()
        assertEquals("Log out", text(main, R.id.tv_login_info))
        // null tells "listener never called" apart from false.
        var told: Boolean? = null
        AccountManager.addAccountListener(object : AccountListener {
            override fun onAccountChanged(hasAccount: Boolean) { told = hasAccount }
        })

        // While logged in, the drawer's login item logs out.
        main.findViewById<View>(R.id.menu_login).performClick()
        val row = CashDao.account!!
        assertEquals(listOf("", "", "", "", ""), listOf(row.token, row.password, row.state, row.name, row.avatar))
        // The row is kept with only the e-mail left; all the other fields become empty strings.
        assertEquals("out@example.com", row.email)
        assertFalse(avatar.exists())
        assertEquals(false, told)
        assertEquals("Log in", text(main, R.id.tv_login_info))
        assertEquals("", text(main, R.id.tv_email))
        // The drawer falls back to the no_photo placeholder.
        assertEquals(R.mipmap.no_photo, shadowOf(main.findViewById<ImageView>(R.id.photo).drawable).createdFromResId)
    }

    @Test
    fun profileFromDrawerPhoto() {
        AccountManager.saveUser("me@example.com", "secret1", TestBackend.account("me@example.com"), "email_no_check")
        AccountManager.updateProfile("Ann", "")
        val main = main().get()
        assertEquals("Ann", text(main, R.id.tv_userName))
        main.findViewById<View>(R.id.photo).performClick()
        // Started for a result, which is handed back to main at the end of the test.
        val started = shadowOf(main).nextStartedActivityForResult
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, started.intent).setup().get()
        val name = profile.findViewById<EditText>(R.id.et_username)
        assertEquals("Ann", name.text.toString())
        name.setText("")
        profile.findViewById<View>(R.id.save).performClick()
        assertEquals("Users can't be empty", ShadowToast.getTextOfLatestToast())
        // An empty name is refused, and the screen stays open.
        assertFalse(profile.isFinishing)

        val shadow = shadowOf(profile)
        val photo = profile.findViewById<ImageView>(R.id.photo_profile)
        // Item 0 of the photo dialog is the camera and item 1 is the gallery, as the intents
        // checked below show.
        fun choose(item: Int) {
            photo.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        }
        shadowOf(profile.application).denyPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        choose(0)
        val asked = shadow.lastRequestedPermission
        // Consumes the system's permission screen, so the following null check sees only
        // activities started afterwards.
        shadow.nextStartedActivityForResult // the system's permission screen
        assertEquals(listOf(CAMERA, READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // With both permissions denied, no camera is started.
        assertNull(shadow.nextStartedActivityForResult)
        shadowOf(profile.application).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        // IntArray(2) holds zeros, which is PERMISSION_GRANTED for both permissions.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        val camera = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A 40-pixel picture is placed at offer.jpg before the camera result arrives.
        image(File(PathUtils.saveImageDir(), "offer.jpg"), 40)
        shadow.receiveResult(camera.intent, RESULT_OK, null)
        val crop = shadow.nextStartedActivityForResult
        // A camera result goes on to cropping, with request code 3 as in ImageCompressor.crop.
        assertEquals("com.android.camera.action.CROP" to 3, crop.intent.action to crop.requestCode)
        image(File(PathUtils.saveImageDir(), "photo.png"), 6)
        shadow.receiveResult(crop.intent, RESULT_OK, null)
        // The view shows the 6-pixel crop output, not the 40-pixel camera picture.
        assertEquals(6, (photo.drawable as BitmapDrawable).bitmap.width)

        choose(1)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = Uri.fromFile(image(File(profile.cacheDir, "picked.png"), 30))
        shadow.receiveResult(pick.intent, RESULT_OK, Intent().setData(picked))
        val crop2 = shadow.nextStartedActivityForResult
        // The gallery result passes the picked URI into the crop intent.
        assertEquals(picked, crop2.intent.data)
        image(File(PathUtils.saveImageDir(), "photo.png"), 8)
        shadow.receiveResult(crop2.intent, RESULT_OK, null)
        // A second crop replaces the first picture in the view.
        assertEquals(8, (photo.drawable as BitmapDrawable).bitmap.width)

        name.setText("Bob")
        profile.findViewById<View>(R.id.save).performClick()
        assertTrue(profile.isFinishing)
        // Saving stores the new name, and the crop output path as the avatar.
        assertEquals("Bob" to File(PathUtils.saveImageDir(), "photo.png").absolutePath, CashDao.account!!.let { it.name to it.avatar })
        // Handing the profile's result code back to main makes its drawer show the new name and
        // picture.
        shadowOf(main).receiveResult(started.intent, shadow.resultCode, null)
        assertEquals("Bob", text(main, R.id.tv_userName))
        assertEquals(8, (main.findViewById<ImageView>(R.id.photo).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun favouriteCategoriesFromFirstRunGuideThenDrawer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guide = Robolectric.buildActivity(SelectCategrary::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // In guide mode, started with no extra, the action bar is hidden.
        assertFalse(guide.supportActionBar!!.isShowing)
        val list = categories(guide)
        // Nine categories, shown in three columns.
        assertEquals(9 to 3, list.adapter!!.itemCount to (list.layoutManager as GridLayoutManager).spanCount)
        fun item(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        listOf(0, 2, 6, 8).forEach { item(it).performClick() }
        // The fourth tap is refused with a toast, and item 8 stays unselected.
        assertEquals("Choose up to 3 categories that you like", ShadowToast.getTextOfLatestToast())
        assertFalse(item(8).isSelected)
        item(2).performClick()
        // Deselecting item 2 frees a place, so item 8 can now be taken: the choice becomes 0, 6
        // and 8.
        item(8).performClick()
        guide.onBackPressed()
        // Back is ignored in guide mode; only nextStep leaves the screen.
        assertFalse(guide.isFinishing)
        guide.findViewById<View>(R.id.nextStep).performClick()
        assertTrue(guide.isFinishing)
        assertTrue(PreferenceUtils.getBoolean("guide_user", false))
        // Items 0, 6 and 8 are stored as these three names.
        assertEquals(listOf("Accessories", "Shoes", "Toys&Kits"), CashDao.account!!.categaries)
        // A guest uploads nothing: the change flag stays until a logged-in upload succeeds.
        assertTrue(PreferenceUtils.getBoolean("categary_change", false))
        AccountManager.saveUser("fav@example.com", "secret1", TestBackend.account("fav@example.com"), "email_no_check")
        // Saving a logged-in user is enough to set off the pending upload.
        waitUntil { !PreferenceUtils.getBoolean("categary_change", true) }

        // Reloads the account and the categories from storage, so the next screens read what was
        // saved.
        restart()
        val again = main().get()
        again.findViewById<View>(R.id.menu_favorite).performClick()
        val settings = Robolectric.buildActivity(SelectCategrary::class.java, shadowOf(again).nextStartedActivity).setup().get()
        // Opened from the drawer, the screen is in settings mode: the action bar is shown and the
        // close button is gone.
        assertTrue(settings.supportActionBar!!.isShowing)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.close_guide).visibility)
        val shown = categories(settings)
        // The saved choice is shown as selected again after the restart.
        assertEquals(listOf(0, 6, 8), (0 until 9).filter { shown.findViewHolderForAdapterPosition(it)!!.itemView.isSelected })
        shown.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settings.findViewById<View>(R.id.nextStep).performClick()
        // Deselecting item 0 and saving leaves two names.
        assertEquals(listOf("Shoes", "Toys&Kits"), CashDao.account!!.categaries)
        waitUntil { !PreferenceUtils.getBoolean("categary_change", true) }
    }

    @Test
    fun closeInGuideModeAndUpInSettingsModeMarkTheGuideSeen() {
        // Without the from_setting extra, the screen is in guide mode.
        val guide = Robolectric.buildActivity(SelectCategrary::class.java).setup().get()
        guide.findViewById<View>(R.id.close_guide).performClick()
        assertTrue(guide.isFinishing)
        assertTrue(PreferenceUtils.getBoolean("guide_user", false))
        // Clears the flag so that the settings-mode exit below is checked on its own.
        PreferenceUtils.putBoolean("guide_user", false)
        val settings = Robolectric.buildActivity(SelectCategrary::class.java, Intent().putExtra("from_setting", true)).setup().get()
        // The up arrow finishes the screen and also marks the guide as seen.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
        assertTrue(PreferenceUtils.getBoolean("guide_user", false))
    }

    /** MainActivity past its first run (guide seen, prompt shown). */
    private fun main(): ActivityController<MainActivity> {
        // Setting both flags skips the category guide and the registration prompt that a first run
        // shows.
        PreferenceUtils.putBoolean("guide_user", true)
        PreferenceUtils.putBoolean("new_user", true)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** [button] starts disabled, stays so for the [invalid] address and is enabled for the [valid] one. */
    private fun enabledOnlyForValidEmail(email: EditText, button: View, invalid: String, valid: String) {
        assertFalse(button.isEnabled)
        email.setText(invalid)
        assertFalse(button.isEnabled)
        email.setText(valid)
        assertTrue(button.isEnabled)
    }

    private fun categories(activity: SelectCategrary) = activity.findViewById<RecyclerView>(R.id.recyclerView).apply {
        // RecyclerView creates its view holders only when it is laid out, so the list is measured
        // and laid out on a 1080 x 1920 screen before findViewHolderForAdapterPosition is used.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun image(file: File, size: Int): File {
        file.parentFile!!.mkdirs()
        // Writes a transparent PNG of size x size pixels; the tests tell pictures apart by their
        // width.
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file)
        return file
    }

    /** As after a restart: the stored account and the categories are loaded again by the app's own initializers. */
    @Suppress("UNCHECKED_CAST")
    private fun restart() {
        // Each by-lazy property keeps a Lazy in a static field named after it with $delegate, and
        // its initializer lambda is a singleton class reached through INSTANCE. The lambda is run
        // again and its result is written into the Lazy's _value field, so the next read returns
        // the freshly loaded value instead of the cached one.
        for ((owner, field, init) in listOf(
                Triple(AccountManager::class.java, "user\$delegate", "com.peldadex.cashback.account.AccountManager\$user\$2"),
                Triple(Category::class.java, "categaries\$delegate", "com.peldadex.cashback.bean.Category\$Companion\$categaries\$2"))) {
            val lazy = owner.getDeclaredField(field).apply { isAccessible = true }.get(null)
            val value = (Class.forName(init).getField("INSTANCE").apply { isAccessible = true }.get(null) as () -> Any).invoke()
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, value)
        }
    }
}
