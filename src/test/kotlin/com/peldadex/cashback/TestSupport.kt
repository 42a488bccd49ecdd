/*
 * Helpers for Robolectric tests. They start one local backend per test JVM and publish its address
 * in the system property "cashback.backend". Tests can call that backend directly, for example to
 * open an account with the e-mailed code or to play the shop's review step. Helpers also run the
 * main looper until network answers arrive, fire a pull-to-refresh listener, and reset the app's
 * singletons between tests. TestBackend's initialiser sets the property, so a test must touch
 * TestBackend before the app reads that setting.
 */
package com.peldadex.cashback

import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.bean.Category
import com.peldadex.cashback.cache.CheckoutState
import com.peldadex.cashback.cache.FavoriteCache
import com.peldadex.cashback.cache.SearchHistory
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.util.PreferenceUtils
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.net.HttpURLConnection
import java.net.URL

/** The backend replacement, started once per test JVM; the app reaches it through HttpClient's setting. */
object TestBackend {
    val server = BackendServer()
    /**
     * The property is set while this initialiser runs, on first access to TestBackend. The object
     * is initialised only once, so start, which refuses a second call, runs once per JVM.
     */
    val url: String = server.start().also { System.setProperty("cashback.backend", it) }

    /** A backend call as a test makes it (the app's own calls go through HttpClient); fails on an error. */
    fun post(call: String, body: Any, token: String? = null): JSONObject {
        val connection = URL("$url/$call").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "token $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // HttpURLConnection's inputStream throws IOException for a status of 400 or more, which is
        // how an error reply fails the test.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** A new account made by the backend's own calls (code, then create_user); returns its token. */
    fun account(email: String): String {
        post("send_email_code", JSONObject().put("email", email))
        // Every test account gets the password "secret1". The code is read back from the server
        // right after send_email_code stored it, and getString throws if the reply has no token.
        return post("create_user", JSONObject().put("email", email).put("password", "secret1")
                .put("code", server.codeFor(email))).getString("token")
    }

    /** The shop's own review call: moves an order from state 2 to 3 or from 4 to 5. */
    fun review(orderId: Int) {
        post("review", JSONObject().put("order", orderId))
    }
}

/** Runs the main looper until [condition] holds: answers from the network reach it from other threads. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle runs every task now due on the main looper, including answers that network threads
        // posted since the last round. Only then is the condition checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // With the default of 10000 ms and the 20 ms sleep, this allows roughly 500 rounds before
        // an IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Waits, without running anything, until a task from another thread (a network answer) reaches the main looper. */
fun awaitPost(timeoutMs: Long = 10000) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    // Returns quietly, without throwing, when the timeout passes and nothing was posted.
    while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
}

/** Pulls to refresh as the library does when the finger lifts: the spinner turns on, then the screen's listener runs. */
fun pull(swipe: SwipeRefreshLayout) {
    // Setting isRefreshing from code does not call the listener, so the private mListener field is
    // read and called by hand. If no listener was set, the cast of null throws.
    swipe.isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/**
 * Robolectric keeps the app's singletons from one test to the next in the same JVM: this puts them
 * back as on a fresh install (guest account, no history, no preferences).
 */
fun resetApp() {
    // Cleared before the logout below, so listeners left behind by earlier tests are gone before
    // the account changes.
    AccountManager::class.java.getDeclaredField("accountListeners").apply { isAccessible = true }
            .let { (it.get(AccountManager) as MutableList<*>).clear() }
    if (AccountManager.isLoggedIn) AccountManager.logout()
    AccountManager.user.email = null
    AccountManager.saveFavorites(emptyList())
    Category.categaries.forEach { it.isSelected = false }
    SearchHistory.history.clear()
    CashDao.clearHistory()
    FavoriteCache.ids.clear()
    CheckoutState.order = null
    CheckoutState.orders = null
    CheckoutState.offer = null
    CheckoutState.completed = false
    // preferenceCache is private, so reflection is used to empty the map and make later reads
    // start fresh.
    PreferenceUtils::class.java.getDeclaredField("preferenceCache").apply { isAccessible = true }
            .let { (it.get(PreferenceUtils) as MutableMap<*, *>).clear() }
}
