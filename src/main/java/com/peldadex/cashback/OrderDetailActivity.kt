/*
 * Shows one order: it takes the Order passed by start(), fills in the offer's shop name, prices,
 * image, title and description, and wires links to an IntroduceDialog, PaypalActivity and two web
 * pages. updateOrderStatusViews() then turns order.state into the two step rows, verify order and
 * upload reviews, and each active row launches an upload screen for a result under REQUEST_CODE.
 * When that screen returns RESULT_OK, onActivityResult passes RESULT_OK on and closes this screen.
 * A tip overlay is shown on the first visit only, and a back press closes it before leaving the
 * screen.
 */
package com.peldadex.cashback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.cache.CheckoutState
import com.peldadex.cashback.dialog.IntroduceDialog
import com.peldadex.cashback.util.AnalyticsUtils
import com.peldadex.cashback.util.PreferenceUtils

/**
 * order details interface
 */
class OrderDetailActivity : AppCompatActivity() {

    /**
     * Set from the intent extra in onCreate before any view or click handler reads it; each upload
     * click sends its id on as "order_id".
     */
    lateinit var order: Order
    /**
     * Taken from order.offer; it is the source of all the text and the image on this screen.
     */
    lateinit var offer: Offer

    companion object {
        val EXTRA_ORDER = "extra_order"
        val REQUEST_CODE = 2

        /**
         * The order goes both to the shared CheckoutState and into the intent, but onCreate reads
         * only the extra; startActivity is used, so this caller awaits no result.
         */
        fun start(context: Context, order: Order) {
            CheckoutState.order = order
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra(EXTRA_ORDER, order)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)

        // getParcelableExtra requires Order to be Parcelable; order must be set here, because
        // updateOrderStatusViews and every click handler read it.
        order = intent.getParcelableExtra(EXTRA_ORDER)
        offer = order.offer

        title = offer.shopName

        val priceView = findViewById<TextView>(R.id.tv_price)
        priceView.text = offer.totalPrice

        val commentPriceView = findViewById<TextView>(R.id.tv_comment_price)
        commentPriceView.text = offer.commentPrice.toString()

        val offerPriceView = findViewById<TextView>(R.id.tv_offer_price)
        offerPriceView.text = offer.price.toString()

        // The back arrow goes through onBackPressed, so it also closes the tip overlay first
        // instead of leaving straight away.
        findViewById<ImageView>(R.id.btn_return).setOnClickListener(View.OnClickListener {
            onBackPressed()
        })
        findViewById<RelativeLayout>(R.id.itWorks).setOnClickListener(View.OnClickListener{
            val dialog = IntroduceDialog(this)
            dialog.show()
        })
        findViewById<RelativeLayout>(R.id.paypal).setOnClickListener(View.OnClickListener{
            startActivity(Intent(this@OrderDetailActivity,PaypalActivity::class.java))
        })
        findViewById<TextView>(R.id.privacy_policy).setOnClickListener(View.OnClickListener {
            WebActivity.open(this@OrderDetailActivity, WebActivity.privacyType)
        })
        findViewById<TextView>(R.id.terms_use).setOnClickListener(View.OnClickListener{
            WebActivity.open(this@OrderDetailActivity, WebActivity.termsType)
        })
        // The same default image is shown while loading and when loading fails.
        Glide.with(this)
                .load(offer.previewImageUrl)
                .apply(RequestOptions().placeholder(R.mipmap.default_img1)
                .error(R.mipmap.default_img1))
                .into(findViewById<ImageView>(R.id.icon_detail))
        val titleView = findViewById<TextView>(R.id.title_detail)
        titleView.text=offer.title
        val detailView = findViewById<TextView>(R.id.detail_detail)
        detailView.text=offer.description

        // Must run after setContentView and after order is set, since it looks up views and reads
        // order.state.
        updateOrderStatusViews()

        // Show comment tips
        if (!PreferenceUtils.getBoolean("show_comment_tips",false)) {
            // The flag is written before the overlay is shown, so the tip appears once: the first
            // visit reads false and stores true, and every later visit reads true and skips this
            // block.
            PreferenceUtils.putBoolean("show_comment_tips",true)
            findViewById<FrameLayout>(R.id.ll_comment_tip).visibility = View.VISIBLE
            // Confirm only hides the overlay; the stored flag already keeps it from coming back.
            findViewById<Button>(R.id.btn_confirm).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    findViewById<FrameLayout>(R.id.ll_comment_tip).visibility = View.GONE
                }
            })
        }
    }

    /**
     * While the tip overlay is visible, back hides it and keeps the screen open; a second back
     * then leaves.
     */
    override fun onBackPressed() {
        if (findViewById<FrameLayout>(R.id.ll_comment_tip).visibility == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.ll_comment_tip).visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    /**
     * STATE_FIRST and STATE_SECOND get the same views, with only the order row leading to
     * UploadOrderActivity; STATE_THIRD and STATE_FOURTH mark the order step complete and switch
     * the click to the reviews row, leading to UploadCommentActivity; STATE_FIFTH disables both
     * rows and marks both complete, keeping the layout's texts. Any other state changes nothing.
     */
    fun updateOrderStatusViews() {
        val state = order.state
        if (state == Order.STATE_FIRST) {

            findViewById<TextView>(R.id.tv_upload_order).text = "Verify Order"
            findViewById<TextView>(R.id.tv_upload_comment).text = "Upload Reviews"
            findViewById<RelativeLayout>(R.id.rl_upload_comment).isEnabled = false

            findViewById<RelativeLayout>(R.id.rl_upload_order).setOnClickListener {
                val intent = Intent(this@OrderDetailActivity, UploadOrderActivity::class.java)
                intent.putExtra("order_id", order.id)
                // Both upload screens share REQUEST_CODE, so onActivityResult handles success from
                // either one in the same way.
                startActivityForResult(intent, REQUEST_CODE)
                val bundle = Bundle()
                bundle.putInt("click_verifyorder",1)
                // The event is logged when the upload screen is opened, whether or not the upload
                // later succeeds.
                trackEvent("click_verifyorder",bundle)
            }
        } else if (state == Order.STATE_SECOND) {

            findViewById<TextView>(R.id.tv_upload_order).text = "Verify Order"
            findViewById<TextView>(R.id.tv_upload_comment).text = "Upload Reviews"
            findViewById<RelativeLayout>(R.id.rl_upload_comment).isEnabled = false

            findViewById<RelativeLayout>(R.id.rl_upload_order).setOnClickListener {
                val intent = Intent(this@OrderDetailActivity, UploadOrderActivity::class.java)
                intent.putExtra("order_id", order.id)
                startActivityForResult(intent, REQUEST_CODE)
                val bundle = Bundle()
                bundle.putInt("click_verifyorder",1)
                trackEvent("click_verifyorder",bundle)
            }
        } else if (state == Order.STATE_THIRD) {

            // The completed icon is drawn to the left of the text, with no drawables on the other
            // three sides.
            findViewById<TextView>(R.id.tv_upload_order).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.completed_ic,0,0,0)
            findViewById<RelativeLayout>(R.id.rl_upload_comment).isEnabled = true
            findViewById<RelativeLayout>(R.id.rl_upload_order).isEnabled = false

            findViewById<TextView>(R.id.tv_upload_order).text = "Complete"
            findViewById<TextView>(R.id.tv_upload_comment).text = "Upload Reviews"

            findViewById<RelativeLayout>(R.id.rl_upload_comment).setOnClickListener {
                val intent = Intent(this@OrderDetailActivity, UploadCommentActivity::class.java)
                intent.putExtra("order_id", order.id)
                startActivityForResult(intent, REQUEST_CODE)
                val bundle = Bundle()
                bundle.putInt("click_uploadreviews",1)
                trackEvent("click_uploadreviews",bundle)
            }
        } else if (state == Order.STATE_FOURTH) {

            findViewById<TextView>(R.id.tv_upload_order).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.completed_ic,0,0,0)
            findViewById<RelativeLayout>(R.id.rl_upload_order).isEnabled = false
            findViewById<RelativeLayout>(R.id.rl_upload_comment).isEnabled = true

            findViewById<TextView>(R.id.tv_upload_order).text = "Complete"
            findViewById<TextView>(R.id.tv_upload_comment).text = "Upload Reviews"

            findViewById<RelativeLayout>(R.id.rl_upload_comment).setOnClickListener {
                val intent = Intent(this@OrderDetailActivity, UploadCommentActivity::class.java)
                intent.putExtra("order_id", order.id)
                startActivityForResult(intent, REQUEST_CODE)
                val bundle = Bundle()
                bundle.putInt("click_uploadreviews",1)
                trackEvent("click_uploadreviews",bundle)
            }

        } else if (state == Order.STATE_FIFTH) {

            findViewById<RelativeLayout>(R.id.rl_upload_comment).isEnabled = false
            findViewById<RelativeLayout>(R.id.rl_upload_order).isEnabled = false

            findViewById<TextView>(R.id.tv_upload_comment).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.completed_ic,0,0,0)
            findViewById<TextView>(R.id.tv_upload_order).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.completed_ic,0,0,0)
        }
    }

    /**
     * AnalyticsUtils is initialized again before each event, so callers here need no setup step of
     * their own.
     */
    private fun trackEvent(eventName: String,bundle: Bundle){
        AnalyticsUtils.initialize(this)
        AnalyticsUtils.logEvent(eventName,bundle)
    }


    /**
     * Only RESULT_OK under REQUEST_CODE ends this screen; a cancelled upload leaves it open with
     * its views unchanged. The empty Intent reports success to any caller that started this screen
     * for a result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }
}
