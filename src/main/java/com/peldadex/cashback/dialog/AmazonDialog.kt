/*
 * Full-screen dialog with a close icon and an OK button whose action the caller supplies. Closing
 * dismisses it and logs a goamazon_out analytics event with value 1.
 */
package com.peldadex.cashback.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.sdk.base.core.dialog.FullScreenDialog
import com.peldadex.cashback.R
import com.peldadex.cashback.util.AnalyticsUtils

class AmazonDialog constructor(context: Context) : FullScreenDialog(context) {

    init {
        setContentView(R.layout.dialog_amazon)
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()

            val bundle = Bundle()
            bundle.putInt("goamazon_out",1)
            AnalyticsUtils.initialize(context)
            AnalyticsUtils.logEvent("goamazon_out",bundle)
        }
    }

    /**
     * Sets the OK button's listener. Nothing here dismisses the dialog, so the listener must do
     * that if needed.
     */
    fun setOkListener(listener: View.OnClickListener){
        findViewById<Button>(R.id.btn_ok).setOnClickListener(listener)
    }
}
