/*
 * Full-screen prompt built in onCreate rather than in an init block. Close just dismisses it;
 * confirm opens RegistAcitivity.
 */
package com.peldadex.cashback.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.sdk.base.core.dialog.FullScreenDialog
import com.peldadex.cashback.R
import com.peldadex.cashback.RegistAcitivity

class RegistPromptDialog(context: Context) : FullScreenDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_regist_promt)
        findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The activity is started from the dialog's own context before dismissing, so the
            // prompt closes once registration has been launched.
            context.startActivity(Intent(context,RegistAcitivity::class.java))
            dismiss()
        }
    }
}
