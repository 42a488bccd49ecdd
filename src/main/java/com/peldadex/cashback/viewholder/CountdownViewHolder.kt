/*
 * Binds an Offer into a row with its image, rebate, title and a live HH:MM:SS countdown, and sends
 * taps to whichever activity hosts the list. Before scheduling a new tick task on the shared
 * single-thread ticker, bind cancels the holder's previous task, so a recycled row runs one
 * countdown at a time. Each tick moves to the UI thread to decrement and redraw. The remaining
 * time is read from the offer once per bind and then counted down locally.
 */
package com.peldadex.cashback.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.peldadex.cashback.App
import com.peldadex.cashback.CollectionActivity
import com.peldadex.cashback.MainActivity
import com.peldadex.cashback.R
import com.peldadex.cashback.SearchActivity
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.util.ThreadUtils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class CountdownViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * Holds the task scheduled by the latest bind, so the next bind of this holder can cancel it.
     */
    private var countdownTask: ScheduledFuture<*>? = null

    private val icon: ImageView = itemView.findViewById(R.id.icon)
    private val title: TextView = itemView.findViewById(R.id.title)
    val expireTime: TextView = itemView.findViewById(R.id.expire_time)
    private val rebate: TextView = itemView.findViewById(R.id.tv_monney)

    override fun bind(item: Any?) {
        val context = itemView.context
        val offer = item as Offer
        Glide.with(App.instance)
                .load(offer.previewImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .apply(RequestOptions().placeholder(R.mipmap.default_img1).error(R.mipmap.default_img1))
                .into(icon)

        // The remaining seconds. The scheduled task captures and decrements this local copy.
        var leftSecounds = offer.secondsLeft()
        rebate.text = "Rebate $" + offer.totalPrice
        // Without this cancel, a recycled row would keep the old offer's task running, and two
        // tasks would write the same label with different counters.
        if (countdownTask != null) {
            countdownTask?.cancel(true)
        }

        // Tick the countdown once per second and update the label on the UI thread
        countdownTask = ticker.scheduleAtFixedRate({
            ThreadUtils.runOnUiThread {
                // Decrementing on the UI thread keeps every read and write of the captured counter
                // on one thread.
                leftSecounds -= 1
                expireTime.text = context.getString(R.string.countdown, formatCountdown(leftSecounds))
            }
        }, 1 ,1 ,TimeUnit.SECONDS)

        title.text = offer.title
        // Sets the label at once, because the first tick fires only after one second.
        expireTime.text = context.getString(R.string.countdown, formatCountdown(leftSecounds))

        itemView.setOnClickListener(OfferClickListener(context, offer))
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds. For example, 3725 gives 1 h, 2
     * min and 5 s, so "01:02:05". Hours are not capped, so 100 hours prints as "100:00:00", and
     * zero or negative input prints "00:00:00".
     */
    fun formatCountdown(leftSecounds: Long) : String {
        if(leftSecounds <= 0) {
            return "00:00:00"
        }
        val stringBuilder = StringBuilder()
        val hours = leftSecounds / 3600
        val minutes = (leftSecounds % 3600) / 60
        val seconds = leftSecounds % 60
        if(hours < 10) {
            stringBuilder.append("0")
            stringBuilder.append(hours)
            stringBuilder.append(":")

        } else {
            stringBuilder.append(hours)
            stringBuilder.append(":")
        }
        if(minutes < 10) {
            stringBuilder.append("0")
            stringBuilder.append(minutes)
            stringBuilder.append(":")

        } else {
            stringBuilder.append(minutes)
            stringBuilder.append(":")
        }
        if(seconds < 10) {
            stringBuilder.append("0")
            stringBuilder.append(seconds)

        } else {
            stringBuilder.append(seconds)
        }
        return stringBuilder.toString()
    }

    companion object {
        /**
         * One thread ticks the countdowns of all rows, so binding a row starts no new thread.
         */
        private val ticker = Executors.newSingleThreadScheduledExecutor()
    }

    class OfferClickListener(private val context: Context, private val offer: Offer) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Only these three activity types open the offer; a context of any other type makes
            // the tap do nothing.
            when (context) {
                is MainActivity -> {
                    context.openOffer(offer)
                }
                is CollectionActivity -> {
                    context.openOffer(offer)
                }
                is SearchActivity -> {
                    context.openOffer(offer)
                }
            }
        }
    }
}
