/*
 * Keeps one account as a process-wide singleton, mirroring each change into CashDao first and then
 * into the cached user object, so the stored row and memory stay matched. Login (saveUser) and
 * logout each end by telling registered AccountListener objects whether an account now exists,
 * while profile and favorites updates notify nobody. The login state is derived from the cached
 * token alone. When logged in, the notification token is uploaded on a background task and
 * remembered in preferences only after the server accepts it.
 */
package com.peldadex.cashback.account

import android.util.Log
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.bean.User
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.util.PreferenceUtils
import com.peldadex.cashback.util.ThreadUtils
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONObject
import java.io.File

object AccountManager {
    /**
     * Id used for the account row inserted when no stored account exists.
     */
    val guestId = 0
    /**
     * Plain list, so the same listener added twice is notified twice and removeAccountListener
     * drops only one copy.
     */
    private val accountListeners = ArrayList<AccountListener>()

    // Loads the stored account, creating a guest account when none exists yet
    val user by lazy {
        CashDao.account ?: run {
            CashDao.insertAccount(guestId)
            User()
        }
    }

    /**
     * The DAO row is written before the cached list, so a failing DAO call leaves the in-memory
     * favorites unchanged.
     */
    fun saveFavorites(favor: List<String>) {
        CashDao.updateFavorites(user.id, favor)
        user.categaries = favor
    }

    fun saveUser(email: String, password: String, token: String, state: String) {
        // The row is keyed by user.id. The cached fields are updated afterwards, then listeners
        // are told an account exists.
        CashDao.updateCredentials(user.id, email, password, token, state)
        user.email = email
        user.password = password
        user.token = token
        user.state = state
        notifyAccountChanged(true)
    }

    fun notifyAccountChanged(hasAccount: Boolean) {
        accountListeners.forEach { it.onAccountChanged(hasAccount) }
    }

    fun updateProfile(name: String, photo: String) {
        CashDao.updateProfile(user.id, name, photo)
        user.name = name
        user.avatar = photo
    }

    /**
     * True only while user.token, which saveUser fills from the token, is non-empty. logout nulls
     * it.
     */
    val isLoggedIn: Boolean get() = !user.token.isNullOrEmpty()

    /**
     * Email is the one credential field left in the cache, and the DAO row is cleared before any
     * cached field.
     */
    fun logout() {
        CashDao.clearAccount(user.id)
        user.name = null
        user.password = null
        user.state = null
        user.token = null
        // Read before avatar is cleared, since it is the only reference to the local avatar
        // file.
        val avatar = user.avatar
        if (!avatar.isNullOrEmpty() && File(avatar).exists()) File(avatar).delete()
        user.avatar = null
        notifyAccountChanged(false)
    }

    /**
     * A null listener is silently ignored.
     */
    fun addAccountListener(accountListener: AccountListener?) {
        accountListener?.apply { accountListeners.add(this) }
    }

    fun removeAccountListener(accountListener: AccountListener) {
        accountListeners.remove(accountListener)
    }

    /**
     * Returns true only when the "new_user" flag is absent or false, then sets it, so the first
     * call gives true and every later call false.
     */
    fun checkFirstLaunch(): Boolean {
        val firstLaunch = !PreferenceUtils.getBoolean("new_user", false)

        if (firstLaunch) {
            PreferenceUtils.putBoolean("new_user", true)
        }

        return firstLaunch
    }

    @JvmStatic
    fun uploadNotificationToken() {
        // Nothing is sent for a guest or logged-out user.
        if (isLoggedIn) {
            val old = PreferenceUtils.getString("notification_token", "")
            val token = FirebaseInstanceId.getInstance().token
            // The upload is skipped when Firebase has no token yet or the token equals the one
            // last accepted.
            if (!token.isNullOrEmpty() && token != old) ThreadUtils.execute(true, Runnable {
                val json = JSONObject()
                json.put("token", token)
                HttpClient.postJson("https://api.rewards.example/notification_token", object : ApiCallback {
                    override fun onError(code: Int, errMsg: String) {
                        Log.e("cpx", "onTokenRefresh failed")
                    }

                    override fun onSuccess(data: String) {
                        // Stored only on success, so after an error the same token is posted again
                        // on the next call.
                        PreferenceUtils.putString("notification_token", token)
                        Log.e("cpx", "onTokenRefresh success")
                    }

                }, json.toString())
            })
        }
    }
}
