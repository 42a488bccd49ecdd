/*
 * Holds one FirebaseAnalytics instance for the app; initialize must run before logEvent, which
 * otherwise throws a NullPointerException from the unset field.
 */
package com.peldadex.cashback.util

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsUtils{

    private var analytics: FirebaseAnalytics? = null

    fun initialize(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(key: String, bundle: Bundle) {
        analytics!!.logEvent(key, bundle)
    }
}
