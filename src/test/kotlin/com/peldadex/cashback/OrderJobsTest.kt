/*
 * Runs the order side of the app under Robolectric against TestBackend. Each test makes a fresh
 * account with login, places orders with order, and moves them on with proof (the app's own upload
 * client) and TestBackend.review, then checks how screens show the result. The private helpers at
 * the bottom find wallet pages, fragment views and list rows, lay lists out so rows exist, pick
 * pictures through the upload screens' chooser dialog, and read the backend directly. Native
 * graphics mode lets real bitmaps be written and decoded, which the image-compression check needs.
 * Several tests switch the network off through the ConnectivityManager shadow or change the
 * backend property, and they restore the original before the test ends.
 */
package com.peldadex.cashback

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.cache.CheckoutState
import com.peldadex.cashback.cache.FavoriteCache
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.dialog.PaypalDialog
import com.peldadex.cashback.util.PreferenceUtils
import com.peldadex.cashback.view.DefView
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** Wallet, order detail and uploads, notifications, push token, analytics, notification guide. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderJobsTest {

    /**
     * A getter, so each use returns the Application of the current test's environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Touches TestBackend first so the object is initialized before resetApp runs.
        TestBackend.url
        resetApp()
    }

    @Test
    fun walletTabListsOrdersByStateWithTotals() {
        // The four orders end in different states: order 1 is untouched, order 2 has proof, order
        // 3 has proof and one review, and order 4 has gone through proof and review twice.
        val token = login()
        order(token, 1)
        proof(order(token, 2))
        order(token, 3).let { proof(it); TestBackend.review(it) }
        order(token, 4).let { proof(it); TestBackend.review(it); proof(it, true); TestBackend.review(it) }
        val main = open(R.id.navigation_wallet).get()
        // The balance loads asynchronously, so the test waits for it before checking the other
        // totals.
        waitUntil { text(main, R.id.tv_money) == "31.49" }
        assertEquals("12.5", text(main, R.id.tv_money_pending))
        assertEquals("31.49", text(main, R.id.tv_money_lifetime))
        // A nonzero balance enables the redeem button.
        assertTrue(main.findViewById<View>(R.id.getCash).isEnabled)
        // Each of the five wallet tabs lists one order state. An empty tab gives null. The title
        // of the first row is read from its R.id.activated_time view.
        val titles = (0 until 5).map { tab ->
            page(main, tab).let { if (it.adapter!!.itemCount == 0) null else text(row(it, 0), R.id.activated_time) }
        }
        assertEquals(listOf("Leather Watch Strap 20mm", "Men's Slim Fit Oxford Shirt", "Wireless Earbuds with Charging Case", null,
                "Scented Candle Gift Set"), titles)
        // Tab 3 has no orders in this setup, so it shows the no_order empty view.
        assertEquals(main.getString(R.string.no_order), defText(page(main, 3)))
    }

    @Test
    fun answersArrivingAfterMainIsClosedAreDropped() {
        val network = app.getSystemService(ConnectivityManager::class.java)
        val connected = network.activeNetworkInfo
        val looper = shadowOf(Looper.getMainLooper())
        for (tab in listOf(R.id.navigation_notifications, R.id.navigation_wallet)) {
            // Home starts offline, so no countdown posts to the looper; the tab's request goes out online.
            shadowOf(network).setActiveNetworkInfo(null)
            // setup() runs create, start and resume, so Home's offline check has already run when
            // the network is restored.
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(network).setActiveNetworkInfo(connected)
            controller.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
            // The tab's fragment starts its request; nothing runs on the looper before Main closes.
            controller.get().supportFragmentManager.executePendingTransactions()
            // Main is destroyed while the tab's request is still in flight.
            controller.pause().stop().destroy()
            // awaitPost, the 300 ms sleep and idle let the answer arrive and run its callbacks.
            // The test passes if handling the answer for a closed screen throws nothing.
            awaitPost()
            Thread.sleep(300)
            looper.idle()
        }
    }

    @Test
    fun redeemAfterRegistrationAsksForPaypalEmailThenWithdraws() {
        val token = login()
        // The order reaches the state that counts toward the withdrawable balance, 19.99 below.
        order(token, 3).let { proof(it); TestBackend.review(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val rewards = Robolectric.buildActivity(RegisterRewardsActivity::class.java).setup().get()
        // The rewards screen's button starts Main with an intent.
        rewards.findViewById<View>(R.id.btn_check_here).performClick()
        // newIntent delivers that intent to the already running Main through onNewIntent, rather
        // than building a second Main.
        controller.newIntent(shadowOf(rewards).nextStartedActivity)
        val main = controller.get()
        waitUntil { text(main, R.id.tv_money) == "19.99" }
        val redeem = main.findViewById<View>(R.id.getCash)
        redeem.performClick()
        // With no payout e-mail on file, redeeming shows a toast and opens PaypalDialog.
        waitUntil { ShadowDialog.getLatestDialog() is PaypalDialog }
        assertEquals("Only fill out the PayPal E-mail, can rapidly", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog()
        val ok = dialog.findViewById<View>(R.id.ok)
        dialog.findViewById<EditText>(R.id.email).setText("pay.mail.example")
        // The OK button stays disabled until the text is a valid e-mail. Text without '@' keeps it
        // off.
        assertFalse(ok.isEnabled)
        dialog.findViewById<EditText>(R.id.email).setText("pay@mail.example")
        assertTrue(ok.isEnabled)
        ok.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "To apply for cash withdrawals success" }
        redeem.performClick()
        // A second withdrawal request is refused by the backend while the first is pending.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please do not repeat to submit application for withdrawal" }
        // A token the backend does not know makes the next request fail as an expired login.
        AccountManager.user.token = "expired"
        redeem.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Your login has expired, please log in again" }
    }

    @Test
    fun walletReloadsOnRefreshAndLogoutAndEmptiesOffline() {
        val token = login()
        order(token, 3).let { proof(it); TestBackend.review(it) }
        val main = open(R.id.navigation_wallet).get()
        waitUntil { text(main, R.id.tv_money) == "19.99" }
        // The new order's proof is not shown until a refresh, so the pending figure changes only
        // after the pull.
        proof(order(token, 1))
        val swipe = view(main, "WalletFragment") as SwipeRefreshLayout
        pull(swipe)
        waitUntil { text(main, R.id.tv_money_pending) == "8.99" }
        val network = app.getSystemService(ConnectivityManager::class.java)
        val connected = network.activeNetworkInfo
        shadowOf(network).setActiveNetworkInfo(null)
        pull(swipe)
        // Offline, the pull stops at once and the pages are emptied with a no_network message
        // rather than keeping old rows.
        assertFalse(swipe.isRefreshing)
        assertEquals(0, page(main, 2).adapter!!.itemCount)
        assertEquals(main.getString(R.string.no_network), defText(page(main, 2)))
        shadowOf(network).setActiveNetworkInfo(connected)
        // The login menu entry acts as log-out for a logged-in user. The wallet then reloads to
        // zero and the redeem button is disabled.
        main.findViewById<View>(R.id.menu_login).performClick()
        waitUntil { text(main, R.id.tv_money) == "0.0" }
        assertEquals("0.0", text(main, R.id.tv_money_pending))
        assertFalse(main.findViewById<View>(R.id.getCash).isEnabled)
    }

    @Test
    fun walletOrderOpensDetailAndUploadsOrderProof() {
        val token = login()
        order(token, 1)
        val controller = open(R.id.navigation_wallet)
        val main = controller.get()
        // Tab 0 lists orders that have no proof yet.
        waitUntil { page(main, 0).adapter!!.itemCount == 1 }
        row(page(main, 0), 0).performClick()
        // Main is paused while the detail screens run, as it would be behind them. resume() later
        // triggers its reload.
        controller.pause()
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val tip = detail.findViewById<View>(R.id.ll_comment_tip)
        assertEquals(View.VISIBLE, tip.visibility)
        // The first back press only hides the tip, so the screen must not finish.
        detail.onBackPressed()
        assertEquals(View.GONE, tip.visibility)
        assertFalse(detail.isFinishing)
        assertEquals("Verify Order", text(detail, R.id.tv_upload_order))
        // The review-upload row is disabled until the order number has been verified.
        assertFalse(detail.findViewById<View>(R.id.rl_upload_comment).isEnabled)
        detail.findViewById<View>(R.id.rl_upload_order).performClick()
        val started = shadowOf(detail).nextStartedActivityForResult
        val upload = Robolectric.buildActivity(UploadOrderActivity::class.java, started.intent).setup().get()
        upload.findViewById<View>(R.id.upload).performClick()
        // Uploading without an order number is stopped locally with a toast.
        assertEquals("Please enter the order number", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // With storage permission granted, item 1 (gallery) starts the picker for result with
        // request code 2.
        val pick = choose(upload, 1)
        assertEquals(2, pick.requestCode)
        // A Downloads document whose id is a path, not a row number, is refused.
        val downloads = "com.android.providers.downloads.documents"
        // The Downloads documents provider is registered with its provider intent filter so
        // DocumentsContract treats the returned URI as a document URI.
        val provider = ComponentName("com.android.providers.downloads", "DownloadStorageProvider")
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = downloads; packageName = provider.packageName; name = provider.className })
        shadowOf(app.packageManager).addIntentFilterForProvider(provider, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(DocumentsContract.buildDocumentUri(downloads, "raw:/storage/emulated/0/Download/shot.png")))
        // The document id is a raw path rather than a row number, so the screen rejects the
        // picture with a toast.
        assertEquals("The picture is unusual, please choose again", ShadowToast.getTextOfLatestToast())
        val shot = picture(File.createTempFile("order", ".png"), 2000, 1000)
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        // Decoding only the bounds of the compressed file shows the 2000-pixel-wide picture was
        // scaled to 500 pixels wide.
        assertEquals(500, BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(upload.compressedFile.path, this) }.outWidth)
        upload.findViewById<EditText>(R.id.et_order).setText("A-77")
        upload.findViewById<View>(R.id.upload).performClick()
        waitUntil { upload.isFinishing }
        assertEquals("upload successfully", ShadowToast.getTextOfLatestToast())
        // The upload screen's result code reaches the detail screen, which finishes so Main can
        // show the new state.
        shadowOf(detail).receiveResult(started.intent, shadowOf(upload).resultCode, null)
        assertTrue(detail.isFinishing)
        val sent = JSONArray(get("orders", token)).getJSONObject(0)
        // Read straight from the backend: the order moved to state 2 and stores the compressed
        // image's name.
        assertEquals(2, sent.getInt("state"))
        assertTrue(sent.getString("order_imge_url").endsWith("compress_offer.jpg"))
        controller.resume()
        // Resuming Main reloads the wallet. The proofed order now counts as pending and appears in
        // tab 1.
        assertEquals("8.99", text(main, R.id.tv_money_pending))
        assertEquals(1, page(main, 1).adapter!!.itemCount)
    }

    @Test
    fun reviewProofNeedsPictureFromCameraAndMovesOrderOn() {
        val token = login()
        val id = order(token, 3).also { proof(it); TestBackend.review(it) }
        val order = Order.fromJson(JSONArray(get("orders", token)).getJSONObject(0))
        // The first detail screen is built directly with the order extra and is only used to call
        // start.
        val first = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent().putExtra(OrderDetailActivity.EXTRA_ORDER, order)).setup().get()
        // start puts the order into an intent, which the second detail screen is then built from.
        OrderDetailActivity.start(first, order)
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ll_comment_tip).visibility)
        // For an order already past its proof step, the order-upload row reads Complete and is
        // disabled, while the review upload is offered.
        assertEquals("Complete", text(detail, R.id.tv_upload_order))
        assertFalse(detail.findViewById<View>(R.id.rl_upload_order).isEnabled)
        detail.findViewById<View>(R.id.rl_upload_comment).performClick()
        val upload = Robolectric.buildActivity(UploadCommentActivity::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
        upload.findViewById<View>(R.id.upload).performClick()
        // Uploading without a picture is stopped locally with a toast.
        assertEquals("Please enter the order screenshots", ShadowToast.getTextOfLatestToast())
        assertEquals(1, choose(upload, 0).requestCode)
        // Before any grant, picking the camera asks for camera and storage permissions together.
        assertEquals(listOf(CAMERA, READ_EXTERNAL_STORAGE), shadowOf(upload).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val camera = choose(upload, 0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The test writes the camera's output to the screen's pictureFile itself. The null result
        // data shows the screen reads that file, not the returned intent.
        picture(upload.pictureFile, 3000, 4000)
        shadowOf(upload).receiveResult(camera.intent, Activity.RESULT_OK, null)
        upload.findViewById<View>(R.id.upload).performClick()
        waitUntil { upload.isFinishing }
        // A successful review upload records the order as STATE_FOURTH and marks checkout
        // completed in CheckoutState.
        assertEquals(Order.STATE_FOURTH, CheckoutState.order!!.state)
        assertTrue(CheckoutState.completed)
        TestBackend.review(id)
        val done = Order.fromJson(JSONArray(get("orders", token)).getJSONObject(0))
        val finished = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent().putExtra(OrderDetailActivity.EXTRA_ORDER, done)).setup().get()
        // After the second review, neither upload row is enabled.
        assertFalse(finished.findViewById<View>(R.id.rl_upload_order).isEnabled || finished.findViewById<View>(R.id.rl_upload_comment).isEnabled)
        // Built without an order extra, the screen refuses the upload with a toast.
        val noOrder = Robolectric.buildActivity(UploadCommentActivity::class.java).setup().get()
        noOrder.findViewById<View>(R.id.upload).performClick()
        assertEquals("The order is invalid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationsTabGroupsOrdersAndRemembersReadOffers() {
        val token = login()
        proof(order(token, 1))
        var main = open(R.id.navigation_notifications).get()
        var list = notifications(main)
        // Row 0 groups the order's two notifications, one for creation and one for the proof, and
        // shows their count.
        assertEquals("2", text(row(list, 0), R.id.tv_count))
        val offer = row(list, 1)
        assertEquals(View.VISIBLE, offer.findViewById<View>(R.id.img_red).visibility)
        offer.performClick()
        // Reading an offer hides its red dot with INVISIBLE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, offer.findViewById<View>(R.id.img_red).visibility)
        assertEquals(OfferDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // FavoriteCache is reloaded from CashDao, so the next screen sees only the read offers
        // that were stored in the database.
        FavoriteCache.ids.run { clear(); addAll(CashDao.favoriteIds) }
        main = open(R.id.navigation_notifications).get()
        list = notifications(main)
        // The read state survives the reload, and other offers stay unread.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById<View>(R.id.img_red).visibility)
        assertEquals(View.VISIBLE, row(list, 2).findViewById<View>(R.id.img_red).visibility)
        // Tapping the group's root opens the list of that order's notifications.
        row(list, 0).findViewById<View>(R.id.cl_root).performClick()
        val orders = Robolectric.buildActivity(OrderNotificationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val rows = orders.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, rows.adapter!!.itemCount)
        row(rows, 0).performClick()
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, shadowOf(orders).nextStartedActivity).setup().get()
        assertEquals("Leather Watch Strap 20mm", text(detail, R.id.title_detail))
    }

    @Test
    fun notificationsShowEmptyViewOnFailedAnswerAndNoNetworkOffline() {
        // A token the backend does not know makes the notifications request fail.
        AccountManager.saveUser("gone@mail.example", "secret1", "expired", "email_no_check")
        val network = app.getSystemService(ConnectivityManager::class.java)
        val connected = network.activeNetworkInfo
        val main = open(R.id.navigation_notifications).get()
        val view = view(main, "NotificationsFragment")
        val empty = view.findViewById<DefView>(R.id.defView)
        // A failed answer still shows the empty view, with no_notifications rather than an error.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.no_notifications), defText(empty))
        shadowOf(network).setActiveNetworkInfo(null)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pull(swipe)
        assertFalse(swipe.isRefreshing)
        assertEquals(main.getString(R.string.no_network), defText(empty))
        // The empty view's background is fully opaque, so it covers the list underneath.
        assertEquals(255, Color.alpha((empty.background as ColorDrawable).color))
        shadowOf(network).setActiveNetworkInfo(connected)
        // An answer with an item cut short is shown as a failed one.
        val cut = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        cut.createContext("/") { ex ->
            val body = "[{\"title\":\"cut\"}]".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        cut.start()
        // The app reads its backend address from this system property. The finally block restores
        // TestBackend's address and stops the server, even when a wait fails.
        System.setProperty("cashback.backend", "http://127.0.0.1:${cut.address.port}")
        try {
            pull(swipe)
            waitUntil { !swipe.isRefreshing }
        } finally {
            System.setProperty("cashback.backend", TestBackend.url)
            cut.stop(0)
        }
        // The cut-short item fails parsing, so the screen shows the same empty view as for a
        // failed request.
        assertEquals(main.getString(R.string.no_notifications), defText(empty))
    }

    @Test
    fun pushTokenIsSentOnceAgainWhenChangedAndRetriedAfterFailure() {
        // With a token the backend rejects, the first push-token send fails.
        AccountManager.saveUser("gone@mail.example", "secret1", "expired", "email_no_check")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each send logs its outcome under the "cpx" tag, so the log is the record of attempts.
        val sends = { ShadowLog.getLogsForTag("cpx").map { it.msg } }
        waitUntil { sends() == listOf("onTokenRefresh failed") }
        login()
        // After logging in, resuming Main retries the send that failed.
        main.pause().resume()
        waitUntil { sends().size == 2 }
        // A successful send stores the sent token under notification_token.
        assertEquals(FirebaseInstanceId.getInstance().token, PreferenceUtils.getString("notification_token"))
        // Resuming again with an unchanged token sends nothing, as the final list of three shows.
        main.pause().resume()
        // Writing "changed" to the firebase_iid preferences gives a new token, which the next
        // resume sends and stores.
        app.getSharedPreferences("firebase_iid", 0).edit().putString("token", "changed").commit()
        main.pause().resume()
        waitUntil { PreferenceUtils.getString("notification_token") == "changed" }
        assertEquals(listOf("onTokenRefresh failed", "onTokenRefresh success", "onTokenRefresh success"), sends())
    }

    @Test
    fun trackedClicksReachAnalytics() {
        login()
        // Opening on the notifications tab produces the first event. The two selections after it
        // add the wallet and home events.
        val main = open(R.id.navigation_notifications).get()
        for (tab in listOf(R.id.navigation_wallet, R.id.navigation_home)) main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search.search("Shirt")
        // The ?: 0 keeps the condition false until the results list and its adapter exist.
        waitUntil { search.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0 > 1 }
        row(search.findViewById(R.id.recyclerView), 0).performClick()
        val offer = Robolectric.buildActivity(OfferDetailActivity::class.java, shadowOf(search).nextStartedActivity).setup().get()
        offer.findViewById<View>(R.id.getCashBack).performClick()
        // Confirming in the dialog creates the order, which logs the last event.
        offer.goDialog.findViewById<View>(R.id.btn_ok).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Offer to create a successful" }
        // The event name is the first word of each FirebaseAnalytics log message. The list must
        // match exactly and in order, so an extra or missing event fails the test.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }
        assertEquals(listOf("click_button_noti", "click_button_wallet", "click_button_home", "search_count", "click_item",
                "click_item_getcashback", "goamazon_in"), events)
    }

    @Test
    fun notificationGuideFollowsTheCategoryGuideAndOpensFromDrawer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The newest start is on top: the notification guide, started before the category guide, shows when it closes.
        assertEquals(SelectCategrary::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The second entry in the started queue is the notification guide.
        val guide = Robolectric.buildActivity(OpenNotificationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Opened as part of the first-run guide, the screen has no action bar.
        assertFalse(guide.supportActionBar!!.isShowing)
        guide.findViewById<View>(R.id.done).performClick()
        val settings = shadowOf(guide).nextStartedActivity
        // The done button opens this app's notification settings page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        guide.findViewById<View>(R.id.close_guide).performClick()
        assertTrue(guide.isFinishing)
        // Closing the guide stores guide_user, so the guide is not started again on a later
        // launch.
        assertTrue(PreferenceUtils.getBoolean("guide_user", false))
        main.findViewById<View>(R.id.menu_notification).performClick()
        val fromDrawer = Robolectric.buildActivity(OpenNotificationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Notification", fromDrawer.title)
        // Opened from the drawer, the same screen shows a titled action bar and no close button,
        // and up navigation finishes it.
        assertTrue(fromDrawer.supportActionBar!!.isShowing)
        assertEquals(View.GONE, fromDrawer.findViewById<View>(R.id.close_guide).visibility)
        shadowOf(fromDrawer).clickMenuItem(android.R.id.home)
        assertTrue(fromDrawer.isFinishing)
    }

    /**
     * Idling the main looper runs the fragment transaction and posted work that the tab switch
     * queued.
     */
    private fun open(tab: Int): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        it.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Accepts either a view or an activity as the root to search from.
     */
    private fun text(parent: Any, id: Int) = (if (parent is View) parent.findViewById<TextView>(id) else (parent as Activity).findViewById(id)).text.toString()

    /** The wallet page of [tab] as the ViewPager makes it. */
    private fun page(main: Activity, tab: Int): RecyclerView {
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        return (pager.adapter!!.instantiateItem(pager, tab) as View).findViewById(R.id.recyclerView)
    }

    /**
     * Accepts either the DefView itself or a list, whose parent holds a DefView with id
     * R.id.defview. The message is child 1.
     */
    private fun defText(view: View) = ((if (view is DefView) view else (view.parent as View).findViewById<DefView>(R.id.defview))
            .getChildAt(1) as TextView).text.toString()

    /**
     * Lists that have never been measured and laid out have no view holders. A 1080x1920 layout
     * makes the first rows exist.
     */
    private fun row(list: RecyclerView, i: Int): View {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The notifications list for this setup holds five items. Waiting for them ensures the load
     * has finished before rows are read.
     */
    private fun notifications(main: AppCompatActivity): RecyclerView {
        val list = view(main, "NotificationsFragment").findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount == 5 }
        return list
    }

    private fun view(main: AppCompatActivity, tag: String) = main.supportFragmentManager.findFragmentByTag(tag)!!.view!!

    /** Taps the picture view of an upload screen and picks [item] (0 camera, 1 gallery); returns the request it started. */
    private fun choose(upload: Activity, item: Int): org.robolectric.shadows.ShadowActivity.IntentForResult {
        upload.findViewById<View>(R.id.select_picture).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        return shadowOf(upload).nextStartedActivityForResult
    }

    /**
     * Writes a blank PNG of the given size into file and returns the file, so it can stand in for
     * a camera or gallery picture.
     */
    private fun picture(file: File, width: Int, height: Int) = file.apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Saves the account locally as the app would after logging in, and returns the backend token
     * for direct calls.
     */
    private fun login(): String {
        val email = "u${System.nanoTime()}@mail.example"
        val token = TestBackend.account(email)
        AccountManager.saveUser(email, "secret1", token, "email_no_check")
        return token
    }

    /**
     * Creates an order for the offer id at the backend and returns the new order's id.
     */
    private fun order(token: String, offer: Int) = TestBackend.post("orders", JSONObject().put("offer", offer), token).getInt("id")

    /** Uploads an order number (or a review picture) through the app's HttpClient, as the upload screens do. */
    private fun proof(id: Int, review: Boolean = false) {
        var done = false
        val callback = object : ApiCallback {
            override fun onSuccess(response: String) { done = true }
            override fun onError(errorCode: Int, error: String) = throw AssertionError(error)
        }
        // A review proof uploads a small picture file under the order id. An order proof sends the
        // order id and an order number made from it, with no files.
        if (review) HttpClient.upload("https://api.rewards.example/comment_img", callback,
                listOf(picture(File.createTempFile("review", ".png"), 10, 10).path), mapOf("order" to "$id"))
        else HttpClient.upload("https://api.rewards.example/order_img", callback, null, mapOf("order" to "$id", "orderNo" to "N$id"))
        // Waits until the upload's success callback runs.
        waitUntil { done }
    }

    /**
     * Plain GET against TestBackend with the token header. Tests use it to read orders as the
     * backend stores them.
     */
    private fun get(path: String, token: String) = (URL("${TestBackend.url}/$path").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", "token $token") }.inputStream.reader().readText()
}
