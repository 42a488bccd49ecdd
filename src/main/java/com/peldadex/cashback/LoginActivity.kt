/*
 * Signs the user in with email and password. The form is pre-filled from the stored account, and
 * the login button is enabled only while the email field holds a valid address. Submitting
 * validates both fields, then posts them as JSON on a ThreadUtils task. On success the token and
 * state from the reply are saved through AccountManager with the credentials, and the screen
 * finishes with RESULT_OK; on error the server message is shown as a toast. The register screen is
 * opened for a result, and a successful registration also closes this screen.
 */
package com.peldadex.cashback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.dialog.WaitDialog
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.ThreadUtils
import com.peldadex.cashback.util.ValidationUtils
import org.json.JSONObject

class LoginActivity : BaseActionbarActivity() {
    /**
     * Built on the first show in login and reused for later attempts, so both callbacks dismiss
     * the same dialog.
     */
    val dialog by lazy {
        WaitDialog.createDialog(this)
    }
    companion object {
        /**
         * Checked again in onActivityResult to recognise the register screen's result.
         */
        private val REQUEST_CODE_REGISTER = 1

        fun getRequestCodeRegister(): Int {
            return REQUEST_CODE_REGISTER
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<LinearLayout>(R.id.goRegist).setOnClickListener {
            startActivityForResult(Intent(this, RegistAcitivity::class.java), getRequestCodeRegister())
        }

        findViewById<Button>(R.id.login).setOnClickListener {
            attemptLogin()
        }

        findViewById<EditText>(R.id.email).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit, including the setText pre-fill below, so the button starts
            // enabled only when the stored email is valid.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (ValidationUtils.isValidEmail(s.toString())) {
                    findViewById<Button>(R.id.login).isEnabled = true
                } else {
                    findViewById<Button>(R.id.login).isEnabled = false
                }

            }

        })
        // pre-fill
        findViewById<EditText>(R.id.email).setText(
            AccountManager.user.email
        )
        findViewById<EditText>(R.id.password).setText(
            AccountManager.user.password
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getRequestCodeRegister() && resultCode == Activity.RESULT_OK) {
            // The login screen closes without setting a result of its own, so its caller sees
            // RESULT_CANCELED.
            finish()
        }
    }


    fun attemptLogin() {
        val email = findViewById<EditText>(R.id.email).text.toString()
        val password = findViewById<EditText>(R.id.password).text.toString()

        // Login is attempted only when validateInput passes; that method shows the toast for the
        // first rule that fails.
        if (validateInput(email, password)) {
            login(email, password)
        }
    }

    /**
     * Checks the email before the password and stops at the first failure, so an empty form
     * reports only the email message.
     */
    private fun validateInput(email: String, password: String): Boolean {
        if (!ValidationUtils.isValidEmail(email)) {
            showToast("Please enter the correct email")
            return false
        }

        if (!ValidationUtils.isValidPassword(password)) {
            showToast("Please enter at least 6 characters or Numbers")
            return false
        }

        return true
    }

    private fun login(email: String, password: String) {
        // The dialog is shown on the calling thread before the request task is handed to
        // ThreadUtils.
        dialog.show()
        ThreadUtils.execute(true, Runnable {
            val params = JSONObject()
            params.put("email", email)
            params.put("password", password)
            // The body is the JSON object serialized as a string with the two fields as entered;
            // the last argument is passed as null.
            HttpClient.postJson(
                "https://backend.example/api-token-auth",
                object : ApiCallback {
                    override fun onSuccess(data: String) {
                        dialog.dismiss()
                        showToast("Login successfully")
                        val json = JSONObject(data)
                        val token = json.getString("token")
                        // getString requires the token field and throws JSONException when it is
                        // absent, while a missing state falls back to email_no_check.
                        val state = json.optString("state", "email_no_check")
                        AccountManager.saveUser(email, password, token, state)

                        // RESULT_OK tells the caller that the login succeeded before the screen
                        // closes.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(errorCode: Int, errMsg: String) {
                        dialog.dismiss()
                        showToast(errMsg)
                    }

                },
                params.toString(),
                null
            )
        })
    }

}
