/*
 * Shows a bundled HTML page from the app assets, either the privacy policy or the terms of use,
 * chosen by the open_type extra.
 */
package com.peldadex.cashback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActionbarActivity() {

    companion object {

        val openTypeKey = "open_type"

        val privacyType = "type_privacy"

        val termsType = "type_terms_use"

        /**
         * Callers pick the page only by this string; open puts it into the intent that onCreate
         * reads.
         */
        fun open(context: Context, type : String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(openTypeKey, type)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val type = intent.getStringExtra(openTypeKey)
        // Only privacyType and termsType load a page; any other value leaves the web view empty
        // and the title unchanged.
        if (type == privacyType) {
            setTitle("Privacy Policy")
            webView.loadUrl("file:///android_asset/Privacy Policy.html")
        }else if (type == termsType) {
            setTitle("Terms Of Use")
            webView.loadUrl("file:///android_asset/Terms Of Use.html")
        }
    }

}
