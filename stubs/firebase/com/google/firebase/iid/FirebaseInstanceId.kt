// Stand-in for Firebase Instance ID (not served by the registries here): the token is a random id
// made once per install and kept in the app's preferences.
package com.google.firebase.iid

import android.app.Application
import android.content.Context
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * Never null here, unlike the real token, which is null until the server issues one.
     */
    val token: String?
        get() {
            val app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null) as Application
            val prefs = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE)
            return prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("token", it).apply()
            }
        }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
