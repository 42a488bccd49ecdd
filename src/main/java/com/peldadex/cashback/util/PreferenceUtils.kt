/*
 * Reads and writes SharedPreferences by file name, caching each opened SharedPreferences object in
 * a map so later calls reuse it. A null or empty file name selects the default file named after
 * the package with a _preferences suffix. Writes go through apply, so the new value is visible to
 * reads at once while the disk write happens asynchronously.
 */
package com.peldadex.cashback.util

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.peldadex.cashback.App
import java.util.HashMap

object PreferenceUtils{
    /**
     * Keyed by file name, including the built default name, and guarded by locking on the map
     * itself.
     */
    private val preferenceCache = HashMap<String, SharedPreferences>()

    private fun getPreferences(name: String?): SharedPreferences {
         if (!TextUtils.isEmpty(name)) {
            // Locking around the lookup and insert keeps two threads from racing to fill the same
            // entry.
            synchronized(preferenceCache) {
                var pref = preferenceCache[name]
                if (pref == null) {
                    pref = App.instance.getSharedPreferences(name, Context.MODE_PRIVATE)
                    preferenceCache[name!!] = pref!!
                }
                return pref
            }
        } else {
            synchronized(preferenceCache) {

                val key = App.instance.getPackageName() + "_preferences"

                var pref = preferenceCache[key]
                if (pref == null) {
                    pref = App.instance.getSharedPreferences(key, Context.MODE_PRIVATE)
                    preferenceCache[key] = pref!!
                }
                return pref!!
            }
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean, prefName: String?=null): Boolean {
        return getPreferences(prefName).getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean, prefName: String?=null) {
        val editor = getPreferences(prefName).edit()
        editor.putBoolean(key, value)

        editor.apply()
    }

    fun getString(key: String, defaultValue: String?=null, prefName: String?=null): String? {
        return getPreferences(prefName).getString(key, defaultValue)
    }

    fun putString(key: String, value: String, prefName: String?=null) {
        val edit = getPreferences(prefName).edit()
        edit.putString(key, value)
        edit.apply()
    }
}
