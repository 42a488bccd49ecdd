/*
 * Registers a new account with an email, a password and a code that is mailed to that email. The
 * get-code button checks the email, starts a 30-second countdown, disables itself and posts the
 * email. The register button checks all three fields, posts them, saves the returned account
 * through AccountManager, and then either opens the rewards screen once or returns RESULT_OK. The
 * codeSending flag is shared by the click handler, the email watcher and the timer, so the button
 * stays disabled during the countdown. One lazy wait dialog is shown before each request and
 * dismissed in both callbacks.
 */
package com.peldadex.cashback

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.dialog.WaitDialog
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.PreferenceUtils
import com.peldadex.cashback.util.ThreadUtils
import com.peldadex.cashback.util.ValidationUtils
import kotlinx.android.synthetic.main.activity_register.*
import org.json.JSONObject

class RegistAcitivity : BaseActionbarActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        goLogin.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
        register.setOnClickListener {
            submitRegistration()
        }
        getCode.setOnClickListener {
            // Nothing is sent and no countdown starts unless the typed email passes the check.
            if (ValidationUtils.isValidEmail(email.text.toString())) {
                // The flag is set before the button is disabled, so later edits to the email,
                // which re-run the watcher, cannot re-enable it until the timer finishes.
                codeSending = true
                timer.start()
                getCode.isEnabled = false
                sendEmailCode(email.text.toString())
            } else {
                showToast("Please enter the correct email")
            }
        }
        email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The button is enabled only when the email is valid and no countdown is running.
                // For example, fixing a typo mid-countdown still leaves it disabled.
                getCode.isEnabled = ValidationUtils.isValidEmail(s.toString()) and !codeSending
            }
        })
    }


    /**
     * Reads the three fields and sends them only when validateInputs accepts them all.
     */
    fun submitRegistration() {
        val email = email.text.toString()
        val password = this.password.text.toString()
        val code = this.code.text.toString()
        if (validateInputs(email, password, code)) {
            registerUser(email, password, code)
        }
    }

    /**
     * 验证用户输入的邮箱、密码和验证码。
     * @param email 用户的电子邮件地址
     * @param password 用户密码
     * @param code 邮箱验证码
     * @return 如果输入验证通过返回true，否则返回false
     */
    private fun validateInputs(email: String, password: String, code: String): Boolean {
        // Checks run in order and stop at the first failure, so only one toast shows per attempt.
        if (!ValidationUtils.isValidEmail(email)) {
            showToast("Please enter the correct email")
            return false
        }
        if (!ValidationUtils.isValidPassword(password)) {
            showToast("Please enter at least 6 characters or Numbers")
            return false
        }
        if (!ValidationUtils.isValidCode(code)) {
            showToast("Please verification code format")
            return false
        }
        return true
    }

    /**
     * 发起网络请求来注册用户。
     * @param email 用户的电子邮件地址
     * @param password 用户密码
     * @param code 邮箱验证码
     */
    private fun registerUser(email: String, password: String, code: String) {
        // Shown before the background task starts; onSuccess and onError each dismiss it.
        dialog.show()
        ThreadUtils.execute(true, Runnable {
            // 构建请求体数据
            val postData = JSONObject().apply {
                put("email", email)
                put("password", password)
                put("code", code)
            }

            HttpClient.postJson("https://api.service.example/create_user", object : ApiCallback {
                override fun onSuccess(response: String) {
                    dialog.dismiss()
                    showToast("Registered successfully")
                    val userInfo = JSONObject(response)
                    // getString requires a "token" field in the response, while a missing "state"
                    // falls back to "email_no_check".
                    val token = userInfo.getString("token")
                    val state = userInfo.optString("state", "email_no_check")
                    AccountManager.saveUser(email, password, token, state)

                    // The flag is stored before the rewards screen opens, so only the first
                    // registration that succeeds on this device shows it; later ones take the else
                    // branch.
                    if (!PreferenceUtils.getBoolean("register_rewards", false)) {
                        PreferenceUtils.putBoolean("register_rewards", true)
                        val intent = Intent(this@RegistAcitivity, RegisterRewardsActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        // Reports success to an activity that started this screen for a result.
                        setResult(RESULT_OK)
                        finish()
                    }
                }

                override fun onError(errCode: Int, errMsg: String) {
                    dialog.dismiss()
                    showToast(errMsg)
                }
            }, postData.toString(), null)
        })
    }

    /**
     * Created on first use and shared by the registration and code requests.
     */
    val dialog: Dialog by lazy {
        WaitDialog.createDialog(this)
    }

    /**
     * True from a get-code click until the countdown finishes.
     */
    var codeSending = false

    private fun sendEmailCode(email: String) {
        dialog.show()
        ThreadUtils.execute(true, Runnable {
            val postData = JSONObject().apply {
                put("email", email)
            }

            HttpClient.postJson("https://api.service.example/send_email_code", object : ApiCallback {
                override fun onSuccess(response: String) {
                    dialog.dismiss()
                    showToast("Send success, please check in your mail")
                }

                override fun onError(errCode: Int, errMsg: String) {
                    dialog.dismiss()
                    showToast(errMsg)
                }
            }, postData.toString(), null)
        })
    }

    // 验证码发送后的30秒倒计时
    private val timer by lazy {
        // Runs for 30000 ms and ticks every 1000 ms; integer division shows whole seconds, e.g.
        // 29500 ms remaining displays "29 s".
        object : CountDownTimer(30000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                getCode.text = "${millisUntilFinished / 1000} s"
            }

            override fun onFinish() {
                // Clearing the flag and re-enabling the button lets a new code be requested,
                // whatever the email field holds.
                codeSending = false
                getCode.isEnabled = true
                getCode.text = "Get code"
            }
        }
    }
}
