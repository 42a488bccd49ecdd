package com.peldadex.cashback

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.cache.CheckoutState
import com.peldadex.cashback.dialog.AmazonDialog
import com.peldadex.cashback.dialog.IntroduceDialog
import com.peldadex.cashback.dialog.WaitDialog
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.AnalyticsUtils
import com.peldadex.cashback.util.PreferenceUtils
import com.peldadex.cashback.util.ThreadUtils
import kotlinx.android.synthetic.main.activity_offer_detail.*
import org.json.JSONObject

/**
 * Shows one offer. Going back always returns RESULT_OK with the offer id and the current like
 * state, so the caller can refresh its item.
 */
class OfferDetailActivity : AppCompatActivity() {

    val dialog: Dialog by lazy { WaitDialog.createDialog(this) }

    val goDialog: AmazonDialog by lazy {
        AmazonDialog(this).apply {
            setOkListener(View.OnClickListener {
                dismiss()
                // The order is created first. The analytics event is logged after it is started,
                // not after it succeeds.
                createOrder()
                //after create cash back
                val bundle = Bundle()
                bundle.putInt("goamazon_in", 1)
                trackEvent("goamazon_in", bundle)
            })
        }
    }

    lateinit var offer: Offer

    /** The countdown of the remaining time, cancelled when the screen is destroyed. */
    private var countdown: CountDownTimer? = null

    companion object {
        private val requestCreateOrder = 1
        private val requestLike = 2
        private val EXTRA_OFFER = "extra_offer"
        val extraOfferId = "extra_offer_id"
        val extraOfferLike = "extra_offer_like"

        /**
         * The offer is stored in CheckoutState and also sent as an extra. It must be started for
         * result so the caller receives the data set in onBackPressed.
         */
        public fun start(activity: Activity, requestCode: Int, offer: Offer) {
            CheckoutState.offer = offer
            val intent = Intent(activity, OfferDetailActivity::class.java)
            intent.putExtra(EXTRA_OFFER, offer)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_detail)

        // offer is lateinit and is read by almost every handler, so it must be assigned before any
        // of them run.
        offer = intent.getParcelableExtra<Offer>(EXTRA_OFFER)
        btn_return.setOnClickListener {
            onBackPressed()
        }

        title = offer.shopName

        findViewById<TextView>(R.id.tv_price).text = offer.totalPrice
        //how is work
        val itWorks = findViewById<RelativeLayout>(R.id.itWorks)
        itWorks.setOnClickListener {
            IntroduceDialog(this@OfferDetailActivity).show()
        }

        // intro
        if (!PreferenceUtils.getBoolean("show_work_dialog", false)) {
            // The flag is written before the dialog is shown, so the intro appears only on the
            // first visit.
            PreferenceUtils.putBoolean("show_work_dialog", true)
            IntroduceDialog(this@OfferDetailActivity).show()
        }

        // paypal info
        val payPalFill = findViewById<RelativeLayout>(R.id.paypal)
        payPalFill.setOnClickListener {
            startActivity(Intent(this, PaypalActivity::class.java))
        }
        // set privacy_policy
        findViewById<TextView>(R.id.privacy_policy).setOnClickListener {
            WebActivity.open(this, WebActivity.privacyType)
        }
        // set terms_use
        findViewById<TextView>(R.id.terms_use).setOnClickListener {
            WebActivity.open(this, WebActivity.termsType)
        }
        // set getCashBack
        findViewById<Button>(R.id.getCashBack).setOnClickListener {
            // A logged-out user goes to login first. onActivityResult then creates the order only
            // if login returns RESULT_OK. The click event is logged either way.
            if (AccountManager.isLoggedIn) {
                goDialog.show()
            } else {
                startActivityForResult(Intent(this, LoginActivity::class.java), requestCreateOrder)
            }

            // click get cash back
            var bundle = Bundle()
            bundle.putInt("click_item_getcashback", 1)
            trackEvent("click_item_getcashback", bundle)
        }
        Glide.with(this).load(offer.previewImageUrl).apply(
                RequestOptions().placeholder(R.mipmap.default_img1).error(R.mipmap.default_img1)).into(icon_detail)
        findViewById<TextView>(R.id.title_detail).setText(offer.title)
        findViewById<TextView>(R.id.detail_detail).setText(offer.description)

        // remaining seconds, shown as days plus hh:mm:ss
        var s = offer.secondsLeft()
        // Long.MAX_VALUE means the timer never finishes on its own; onDestroy cancels it. It ticks
        // once per second, and the first tick runs on start, so s drops once before the first
        // display, and stops dropping at zero.
        countdown = object : CountDownTimer(Long.MAX_VALUE, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // s is in seconds. For example, 90061 splits into 1 day and 3661 seconds, shown as
                // "01:01:01".
                if (s > 0) s--
                findViewById<TextView>(R.id.expire_detail).text = getString(R.string.countdown_detail, s / (60 * 60 * 24), formatCountdown(s % (60 * 60 * 24)))
            }

            override fun onFinish() {


            }
        }.start()

        findViewById<ImageView>(R.id.save).isSelected = offer.liked
        findViewById<ImageView>(R.id.save).setOnClickListener {
            toggleLike()
        }
    }

    private fun trackEvent(event: String, bundle: Bundle) {
        AnalyticsUtils.initialize(this)
        AnalyticsUtils.logEvent(event, bundle)
    }

    /**
     * Formats seconds as hh:mm:ss with zero padding. Hours are not capped: 3661 gives "01:01:01",
     * 90000 gives "25:00:00", and zero or a negative value gives "00:00:00".
     */
    fun formatCountdown(second: Long): String {
        return if (second <= 0) {
            "00:00:00"
        } else {
            val builder = StringBuilder()

            val hour = second / (60 * 60)
            val minute = second % (60 * 60) / (60)
            val s = second % 60

            if (hour < 10) {
                builder.append("0").append(hour).append(":")
            } else {
                builder.append(hour).append(":")
            }

            if (minute < 10) {
                builder.append("0").append(minute).append(":")
            } else {
                builder.append(minute).append(":")
            }

            if (s < 10) {
                builder.append("0").append(s)
            } else {
                builder.append(s)
            }

            builder.toString()
        }
    }

    private fun toggleLike() {
        if (AccountManager.isLoggedIn) {
            // The icon's selected state is the source of truth. The request asks for its opposite.
            val like = !findViewById<ImageView>(R.id.save).isSelected
            val obj = JSONObject()
            obj.put("offer", offer.id)
            obj.put("like", like)
            val waitDialog = WaitDialog.createDialog(this)
            waitDialog.show()
            HttpClient.postJson("https://api.rebate.example/offer_like", object : ApiCallback {
                override fun onSuccess(data: String) {
                    // The cache and the icon change only on success. On error both keep the old
                    // state.
                    CheckoutState.updateOffer(like)
                    findViewById<ImageView>(R.id.save).isSelected = like
                    waitDialog.dismiss()
                    if (like) {
                        showToast("Collection successful")
                    } else {
                        showToast("Uncollect successfully")
                    }
                }

                override fun onError(errorCode: Int, errMsg: String) {
                    waitDialog.dismiss()
                    showToast("Collection failed, Please Check the network environment")
                }
            }, obj.toString())
        } else {

            val intent = Intent(this, LoginActivity::class.java)
            // After a successful login, onActivityResult calls toggleLike again.
            startActivityForResult(intent, requestLike)
        }
    }

    private fun openOfferUrl() {
        try {
            // An empty URL is reported instead of launched. Any launch failure, such as no app to
            // handle the URL, is caught and shown as a toast.
            if (offer.destinationUrl.isEmpty()) {
                showToast("This order is invalid")
            } else {
                val actionView = Intent(Intent.ACTION_VIEW)
                actionView.data = Uri.parse(offer.destinationUrl)
                startActivity(actionView)
            }
        } catch (e: Exception) {
            showToast("No browser")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both follow-ups run only on RESULT_OK, so a cancelled login does nothing.
        if (requestCode == requestCreateOrder && resultCode == Activity.RESULT_OK) {
            createOrder()
        }
        if (requestCode == requestLike && resultCode == Activity.RESULT_OK) {
            toggleLike()
        }
    }

    fun createOrder() {
        // The wait dialog is shown before the request is queued. It is dismissed in both
        // callbacks.
        dialog.show()

        val command = Runnable {
            val obj = JSONObject()
            obj.put("offer", offer.id)
            HttpClient.postJson("https://api.rebate.example/orders", object : ApiCallback {
                override fun onSuccess(data: String) {
                    dialog.dismiss()
                    val order = Order.fromJson(JSONObject(data))

                    // Only the success state opens the offer URL. Any other state is reported as
                    // an order already completed.
                    if (order.state == Order.STATE_FIRST) {
                        showToast("Offer to create a successful")

                        openOfferUrl()

                    } else {
                        showToast("The order can only be completed once")
                    }
                }

                override fun onError(errorCode: Int, errMsg: String) {
                    dialog.dismiss()
                    showToast(errMsg)
                }
            }, obj.toString())

        }

        ThreadUtils.execute(true, command)
    }


    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra(extraOfferId, offer.id)
        intent.putExtra(extraOfferLike, findViewById<ImageView>(R.id.save).isSelected)
        // The result is set with the like state read from the icon, then the activity finishes.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        countdown?.cancel()
    }

}
