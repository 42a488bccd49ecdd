/*
 * Full-screen form that collects a PayPal email and posts it to the settings endpoint. The OK
 * button is enabled or disabled on every text change according to ValidationUtils.isValidEmail. On
 * OK the form closes and a wait dialog shows while the request runs. Only a success reports back,
 * through PaypalCallback with true; errors only show a toast.
 */
package com.peldadex.cashback.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.sdk.base.core.dialog.FullScreenDialog
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.R
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.AnalyticsUtils
import com.peldadex.cashback.util.ThreadUtils
import com.peldadex.cashback.util.ValidationUtils
import org.json.JSONObject

class PaypalDialog constructor(context: Context,listener: PaypalCallback) : FullScreenDialog(context) {

    init {
        setContentView(R.layout.dialog_paypal)
        findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            dismiss()

            val bundle = Bundle()
            bundle.putInt("paypalemail_out",1)
            logEvent("paypalemail_out",bundle)
        }
        findViewById<EditText>(R.id.email).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Checked on each change, so deleting characters from a valid address disables OK
            // again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (ValidationUtils.isValidEmail(s.toString())){
                    findViewById<Button>(R.id.ok).isEnabled=true
                }else{
                    findViewById<Button>(R.id.ok).isEnabled=false
                }
            }
        })
        findViewById<Button>(R.id.ok).setOnClickListener {
            // The form is dismissed first, but its views remain, so the email is still read from
            // the EditText inside the background block.
            dismiss()
            val dialog = WaitDialog.createDialog(context)
            dialog.show()
            ThreadUtils.execute(true){
                val data = JSONObject()
                data.put("paypal",findViewById<EditText>(R.id.email).text.toString())
                HttpClient.postJson("https://api.offerhub.example/setting_paypal",object :ApiCallback{
                    override fun onSuccess(data: String) {
                        dialog.dismiss()
                        showToast("Set the Paypal E-mail successfully")
                        listener.onResult(true)
                    }
                    // On failure the listener is not called, so callers never receive
                    // onResult(false).
                    override fun onError(code: Int, errMsg: String) {
                        dialog.dismiss()
                        showToast(errMsg)
                    }
                },data.toString())
            }

            // Logged as soon as the request is scheduled, not when it succeeds.
            val bundle = Bundle()
            bundle.putInt("paypalemail_in",1)
            logEvent("paypalemail_in",bundle)
        }
    }

    interface PaypalCallback{
        fun onResult(success:Boolean)
    }

    /**
     * Calls AnalyticsUtils.initialize before every event, as AmazonDialog does.
     */
    private fun logEvent(event: String,bundle: Bundle){
        AnalyticsUtils.initialize(context)
        AnalyticsUtils.logEvent(event,bundle)
    }
}
