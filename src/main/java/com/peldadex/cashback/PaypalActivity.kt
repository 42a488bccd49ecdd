/*
 * Shows the activity_paypal layout under the base action-bar activity and adds no behaviour of its
 * own.
 */
package com.peldadex.cashback

import android.os.Bundle

/**
 * Paypal interface
 */
class PaypalActivity : BaseActionbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paypal)
    }
}
