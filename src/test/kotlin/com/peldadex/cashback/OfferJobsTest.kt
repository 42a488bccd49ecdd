/*
 * Runs the offer screens end to end under Robolectric against TestBackend: the home list with
 * paging, refresh and countdowns, the empty and offline states, search with keywords and history,
 * offer detail with its intro, pages and likes, the get-cashback order flow, dropped late answers
 * and the collection list. The helpers at the top are shared by the tests. register makes a
 * distinct backend account. lastStarted empties the started-intent queue so each read sees only
 * new starts. logIn completes a login that a screen has just started and hands the result back.
 * Each test starts from resetApp, so state such as the saved user and the history does not carry
 * over.
 */
package com.peldadex.cashback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.cache.SearchHistory
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.dialog.AmazonDialog
import com.peldadex.cashback.dialog.IntroduceDialog
import com.peldadex.cashback.view.DefView
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The most recent intent [activity] started; the older ones (a first run's category guide) are dropped. */
private fun lastStarted(activity: Activity): Intent =
    shadowOf(activity).nextStartedActivity.also { while (shadowOf(activity).nextStartedActivity != null) Unit }

/** Registers a new account at the backend; returns its e-mail and token. */
private fun register(): Pair<String, String> {
    // nanoTime makes every address distinct, so repeated calls within one run never register the
    // same account twice.
    val email = "u${System.nanoTime()}@mail.test"
    return email to TestBackend.account(email)
}

/**
 * Only attached child views are read, not every adapter item. Rows without an R.id.title view,
 * such as the loading footer, give null and are dropped by mapNotNull.
 */
private fun rows(list: RecyclerView) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }

@RunWith(RobolectricTestRunner::class)
class OfferJobsTest {
    companion object {
        /**
         * Reading TestBackend.url initializes the TestBackend object once, before the first test
         * builds any screen.
         */
        @BeforeClass @JvmStatic
        fun backend() { TestBackend.url }
    }

    @Before
    fun setUp() = resetApp()

    /**
     * The adapter counts one footer row after the offers, since the footer is read at itemCount -
     * 1. Waiting for more than one item therefore means at least one offer has arrived.
     */
    private fun home(): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount > 1 }
        return activity to list
    }

    /**
     * Home's pull-to-refresh view is looked up by id, so this works only on screens whose layout
     * has R.id.swipeRefresh.
     */
    private fun refresh(activity: Activity) = pull(activity.findViewById(R.id.swipeRefresh))

    /** Logs in on the login screen that [from] started, with a new account, and hands the result back after [beforeResult]. */
    private fun logIn(from: Activity, beforeResult: () -> Unit = {}) {
        // lastStarted drops any older starts, so the login screen must be the newest intent [from]
        // started.
        val intent = lastStarted(from)
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.email).setText(register().first)
        login.findViewById<EditText>(R.id.password).setText("secret1")
        login.findViewById<View>(R.id.login).performClick()
        // The login screen finishes only once the backend has answered. Its result code and intent
        // are read after this point.
        waitUntil { login.isFinishing }
        // Runs between the login finishing and the result arriving, so a test can let reactions to
        // the login settle before [from] sees the result.
        beforeResult()
        shadowOf(from).receiveResult(intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
    }

    /**
     * Returns null while the DefView is hidden. When it is visible, its message is the TextView at
     * child index 1.
     */
    private fun defText(activity: Activity) = activity.findViewById<DefView>(R.id.defView).let {
        if (it.visibility == View.VISIBLE) (it.getChildAt(1) as TextView).text.toString() else null
    }

    @Test
    fun homePagesRefreshesAndTicks() {
        val (activity, list) = home()
        // 11 items are one page of offers plus the footer row.
        assertEquals(11, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Leather Watch Strap 20mm", first.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Rebate $10.99", first.findViewById<TextView>(R.id.tv_monney).text.toString())
        val time = first.findViewById<TextView>(R.id.expire_time)
        val shown = time.text.toString()
        // The row's countdown text must change by itself, which shows a timer keeps updating the
        // bound row.
        waitUntil { time.text.toString() != shown }
        // Scrolling far past the end reaches the footer, which asks for the next page.
        list.scrollBy(0, 100000)
        fun footer() = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<TextView>(R.id.loading_message).text.toString()
        assertEquals("To load more", footer())
        // Scrolling again before the page arrives asks for it only once.
        list.scrollBy(0, -10)
        list.scrollBy(0, 10)
        // The second page brings the count to 13: twelve offers plus the footer.
        waitUntil { list.adapter!!.itemCount >= 13 }
        // The pause gives any second request for the same page time to come back. A duplicate page
        // would then raise the count checked below.
        Thread.sleep(300)
        list.scrollBy(0, 100000)
        // Idling runs the posted scroll and bind work so the footer text is up to date.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(13, list.adapter!!.itemCount)
        // A short second page turns the footer into its end state, and the last offer row is the
        // final item of that page.
        assertEquals("No more offers", footer())
        assertEquals("Yoga Mat with Carry Strap", rows(list).last())
        // Binding the rows again starts no new countdown thread.
        fun threads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith("pool-") }
        val before = threads()
        refresh(activity)
        // A refresh drops back to the first page only.
        waitUntil { list.adapter!!.itemCount == 11 }
        // Scrolling back up rebinds the rows, which must reuse the running countdown rather than
        // start new threads.
        list.scrollBy(0, -100000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, threads())
    }

    @Test
    fun emptyAndOfflineStates() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The connected network is kept so it can be restored. Setting the active network to null
        // makes the app see no connection.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val noNetwork = activity.getString(R.string.no_network)
        // Starting offline leaves the list empty and shows no_network in the DefView.
        assertEquals(noNetwork, defText(activity))
        shadowOf(cm).setActiveNetworkInfo(network)
        refresh(activity)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount == 11 }
        // Once offers are shown, the DefView is hidden and defText gives null.
        assertEquals(null, defText(activity))
        shadowOf(cm).setActiveNetworkInfo(null)
        refresh(activity)
        // An offline refresh with offers already shown stops its spinner at once, reports
        // no_network by toast and keeps the list without the empty view.
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast())
        assertEquals(null, defText(activity))
        shadowOf(cm).setActiveNetworkInfo(network)
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search.search("no such thing")
        // The search answer arrives asynchronously, so the test waits for the empty view before
        // reading it.
        waitUntil { defText(search) != null }
        assertEquals(search.getString(R.string.no_offer), defText(search))
    }

    @Test
    fun searchShowsKeywordsHistoryAndResults() {
        // The hot keywords load asynchronously. Without this wait the top chip row could still be
        // empty.
        waitUntil { SearchHistory.hotKeywords.isNotEmpty() }
        (0..9).forEach { SearchHistory.addHistory("q$it") }
        val (main, _) = home()
        main.findViewById<View>(R.id.search_normal).performClick()
        val activity = Robolectric.buildActivity(SearchActivity::class.java, lastStarted(main)).setup().get()
        fun chips(id: Int) = activity.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
        fun local() = chips(R.id.wrapLayoutLocal).map { it.findViewById<TextView>(R.id.tv_history).text.toString() }
        assertTrue(chips(R.id.wrapLayoutTop).any { it.findViewById<TextView>(R.id.tv_history).text == "StrapCraft" })
        // Local history chips list the newest entry first.
        assertEquals((9 downTo 0).map { "q$it" }, local())
        val edit = activity.findViewById<EditText>(R.id.editSearch)
        // Sending IME_ACTION_SEARCH from the edit field runs the search, as the keyboard's search
        // key would.
        edit.setText("Volt")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        fun results() = activity.supportFragmentManager.findFragmentByTag("search_result")!!.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Two matches plus the footer row give three items.
        waitUntil { results().adapter!!.itemCount == 3 }
        assertEquals(listOf("Wireless Earbuds with Charging Case", "USB-C Fast Charger 65W"), rows(results()))
        // When results fit on one page, the footer row is present but GONE.
        assertEquals(View.GONE, results().findViewHolderForAdapterPosition(2)!!.itemView.visibility)
        results().getChildAt(0).performClick()
        assertEquals(OfferDetailActivity::class.java.name, lastStarted(activity).component!!.className)
        edit.performClick()
        // Reopening history puts "Volt" first and shows only ten entries, so q0, the oldest, is no
        // longer shown.
        assertEquals(listOf("Volt") + (9 downTo 1).map { "q$it" }, local())
        // Index 5 is q5. Picking an existing entry searches again but leaves the order and length
        // of the list unchanged.
        chips(R.id.wrapLayoutLocal)[5].performClick()
        edit.performClick()
        assertEquals(listOf("Volt") + (9 downTo 1).map { "q$it" }, local())
        // The database still holds all eleven keywords (q0 to q9 and Volt), although only ten are
        // shown.
        assertEquals(11, CashDao.history.size)
        activity.findViewById<View>(R.id.img_delete).performClick()
        assertEquals(emptyList<String>(), local())
        // The delete button clears both the shown list and the stored rows.
        assertEquals(0, CashDao.history.size + SearchHistory.history.size)
    }

    @Test
    fun offerDetailShowsOfferIntroPagesAndLikes() {
        val (main, list) = home()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = lastStarted(main)
        val detail = Robolectric.buildActivity(OfferDetailActivity::class.java, intent).setup().get()
        // The detail screen's title is the offer's store name, the same string the search keywords
        // offer as a chip.
        assertEquals("StrapCraft", detail.title)
        assertEquals("10.99", detail.findViewById<TextView>(R.id.tv_price).text.toString())
        assertEquals("Genuine leather strap with quick-release pins, fits most 20mm watches.", detail.findViewById<TextView>(R.id.detail_detail).text.toString())
        val time = detail.findViewById<TextView>(R.id.expire_detail)
        // The message is included so a failed prefix check shows the actual countdown text.
        assertTrue(time.text.toString(), time.text.startsWith("Ends in 1 days 23:59:"))
        val shown = time.text.toString()
        // Advancing the main looper clock by one second must tick the detail countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(shown, time.text.toString())

        // The intro dialog opens by itself on the first detail screen.
        val intro = ShadowDialog.getLatestDialog() as IntroduceDialog
        assertTrue(intro.isShowing)
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        // Page 4 is the last of the five pages. Its "Get Paid" view is found among the pager's
        // children because ViewPager keeps only nearby pages attached.
        pager.currentItem = 4
        shadowOf(Looper.getMainLooper()).idle()
        val last = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<TextView>(R.id.message_2).text == "Get Paid" }
        last.findViewById<View>(R.id.getIt).performClick()
        assertFalse(intro.isShowing)
        val left = Robolectric.buildActivity(OfferDetailActivity::class.java, intent).setup()
        // A second detail screen shows no new dialog, so the intro appears only once.
        assertSame(intro, ShadowDialog.getLatestDialog())
        // A closed detail screen's countdown stops.
        val leftTime = left.get().findViewById<TextView>(R.id.expire_detail)
        // Destroying this second screen must stop its timer. Two idle seconds later its text has
        // not moved.
        left.pause().stop().destroy()
        val stopped = leftTime.text.toString()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(stopped, leftTime.text.toString())

        detail.findViewById<View>(R.id.paypal).performClick()
        // Building the started PaypalActivity checks that the intent resolves to a screen that can
        // start.
        Robolectric.buildActivity(PaypalActivity::class.java, lastStarted(detail)).setup()
        for ((id, page) in listOf(R.id.privacy_policy to "Privacy Policy.html", R.id.terms_use to "Terms Of Use.html")) {
            detail.findViewById<View>(id).performClick()
            val web = Robolectric.buildActivity(WebActivity::class.java, lastStarted(detail)).setup().get()
            // Both links load a bundled HTML asset. Opening the asset proves the file really ships
            // with the app.
            assertEquals("file:///android_asset/$page", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            web.assets.open(page).close()
        }

        val heart = detail.findViewById<View>(R.id.save)
        // A like while logged out starts the login screen first.
        heart.performClick()
        // The login reloads Home before the like is sent, so the reloaded row comes unliked.
        logIn(detail) { waitUntil { !main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing } }
        // The like is sent only after the login result arrives, and the heart turns selected when
        // it succeeds.
        waitUntil { heart.isSelected }
        // The backend's liked list for the new account must now hold offer 1.
        val liked = TestBackend.post("offers", "{\"offset\":0,\"limit\":10,\"is_like\":true}", AccountManager.user.token).getJSONArray("data")
        assertEquals(1, liked.getJSONObject(0).getInt("id"))
        detail.findViewById<View>(R.id.btn_return).performClick()
        // The detail screen's result reaches Home, which must update its cached row so the
        // reopened detail shows the heart selected.
        shadowOf(main).receiveResult(intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val again = Robolectric.buildActivity(OfferDetailActivity::class.java, lastStarted(main)).setup().get()
        assertTrue(again.findViewById<View>(R.id.save).isSelected)
    }

    @Test
    fun getCashBackLogsInCreatesOrderAndOpensShop() {
        val (main, list) = home()
        // Row 1 is used so the order is for offer 2.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = Robolectric.buildActivity(OfferDetailActivity::class.java, lastStarted(main)).setup().get()
        val button = detail.findViewById<View>(R.id.getCashBack)
        // Tapping while logged out starts the login. After login the app goes on to open the shop
        // link itself.
        button.performClick()
        logIn(detail)
        // peekNextStartedActivity looks without removing. The shop page opens as an ACTION_VIEW
        // intent with the offer's link as data.
        waitUntil { shadowOf(detail).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("https://shop.example/dp/northline-oxford", lastStarted(detail).dataString)

        button.performClick()
        // Once logged in, a second tap asks for confirmation in a dialog before creating the
        // order.
        val shop = ShadowDialog.getLatestDialog() as AmazonDialog
        assertTrue(shop.isShowing)
        shop.findViewById<View>(R.id.btn_ok).performClick()
        waitUntil { shadowOf(detail).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("Offer to create a successful", ShadowToast.getTextOfLatestToast())
        // Empties the start queue so the final null check sees only new starts.
        lastStarted(detail)

        // Posting for offer 2 gives the id of an order for that offer, which is then moved on by
        // uploading an order number as the upload screen would.
        val order = TestBackend.post("orders", "{\"offer\":2}", AccountManager.user.token).getInt("id")
        var moved = false
        HttpClient.upload("https://api.rebate.example/order_img", object : ApiCallback {
            override fun onSuccess(response: String) { moved = true }
            override fun onError(errorCode: Int, error: String) {}
        }, null, mapOf("order" to "$order", "orderNo" to "A-1"))
        // Waits until the backend accepts the upload.
        waitUntil { moved }
        button.performClick()
        (ShadowDialog.getLatestDialog() as AmazonDialog).findViewById<View>(R.id.btn_ok).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "The order can only be completed once" }
        // An order that already moved on is refused with a toast and no shop page is opened.
        assertEquals(null, shadowOf(detail).nextStartedActivity)
    }

    @Test
    fun resultsAnsweredAfterLeavingThemAreDropped() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.search("Glow")
        // Tapping the edit field returns to the history view before the search answer arrives.
        activity.findViewById<View>(R.id.editSearch).performClick()
        // awaitPost, then idling the looper, lets the late answer be delivered. The result
        // fragment must still not be added.
        awaitPost()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("search_result"))
    }

    @Test
    fun collectionListsOnlyLikedOffersAndDropsOneUnlikedThere() {
        val (main, _) = home()
        val entry = main.findViewById<View>(R.id.menu_collection)
        entry.performClick()
        // The collection entry needs a login, so a logged-out tap starts the login screen.
        assertEquals(LoginActivity::class.java.name, lastStarted(main).component!!.className)
        val (email, token) = register()
        // The account is saved directly and offer 3 is liked at the backend, so the collection has
        // exactly one offer.
        AccountManager.saveUser(email, "secret1", token, "email_no_check")
        TestBackend.post("offer_like", "{\"offer\":3,\"like\":true}", token)
        entry.performClick()
        // A turned screen is built again from its saved state and keeps a single list.
        val collection = Robolectric.buildActivity(CollectionActivity::class.java, lastStarted(main)).setup().recreate().get()
        // recreate() rebuilds the activity from its saved state. A second list fragment added on
        // rebuild would make this count 2.
        assertEquals(1, collection.supportFragmentManager.fragments.size)
        val list = collection.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount > 1 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Wireless Earbuds with Charging Case"), rows(list))
        // One liked offer plus the footer row.
        assertEquals(2, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()
        val started = lastStarted(collection)
        val detail = Robolectric.buildActivity(OfferDetailActivity::class.java, started).setup().get()
        val heart = detail.findViewById<View>(R.id.save)
        // Unliking from the detail screen sends the change, and the heart clears when the backend
        // accepts it.
        heart.performClick()
        waitUntil { !heart.isSelected }
        detail.onBackPressed()
        // The back press sets the result that tells the collection to drop the unliked row. With
        // it gone the list shows its no_offer empty view.
        shadowOf(collection).receiveResult(started, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        waitUntil { defText(collection) != null }
        assertEquals(collection.getString(R.string.no_offer), defText(collection))
        assertEquals(emptyList<String>(), rows(list))
    }
}
