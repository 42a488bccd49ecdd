/*
 * Tells whether the device is online, using App.instance so that callers need no context.
 */
package com.peldadex.cashback.util

import android.content.Context
import android.net.ConnectivityManager
import com.peldadex.cashback.App

object ConnectionChecker {

    /**
     * True while the active network is connected.
     */
    fun isConnected(): Boolean {
        val manager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the call gives null, and the == true comparison turns that into
        // false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
