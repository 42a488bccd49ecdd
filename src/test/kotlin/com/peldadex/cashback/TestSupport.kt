package com.peldadex.cashback

import android.os.Looper
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.bean.Category
import com.peldadex.cashback.cache.CheckoutState
import com.peldadex.cashback.cache.FavoriteCache
import com.peldadex.cashback.cache.SearchHistory
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.util.PreferenceUtils
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.net.HttpURLConnection
import java.net.URL

/** The backend replacement, started once per test JVM; the app reaches it through HttpClient's setting. */
object TestBackend {
    val server = BackendServer()
    val url: String = server.start().also { System.setProperty("cashback.backend", it) }

    /** The shop's own review call: moves an order from state 2 to 3 or from 4 to 5. */
    fun review(orderId: Int) {
        val connection = URL("$url/review").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"order\": $orderId}".toByteArray()) }
        check(connection.responseCode == 200) { "review of order $orderId: ${connection.responseCode}" }
    }
}

/** Runs the main looper until [condition] holds: answers from the network reach it from other threads. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * Robolectric keeps the app's singletons from one test to the next in the same JVM: this puts them
 * back as on a fresh install (guest account, no history, no preferences).
 */
fun resetApp() {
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
    PreferenceUtils::class.java.getDeclaredField("preferenceCache").apply { isAccessible = true }
            .let { (it.get(PreferenceUtils) as MutableMap<*, *>).clear() }
}
