/*
 * Binds a recommendation notification whose content is an Offer, showing the title, message, offer
 * image and a red dot while unread. A tap logs an analytics event, marks the notification read in
 * memory and hides the dot. It then records contentId in FavoriteCache and asks MainActivity to
 * open the offer.
 */
package com.peldadex.cashback.viewholder

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.peldadex.cashback.App
import com.peldadex.cashback.MainActivity
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Notification
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.cache.FavoriteCache
import com.peldadex.cashback.util.AnalyticsUtils

class NotificationViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val icon : ImageView = itemView.findViewById(R.id.icon_notification)
    private val title : TextView = itemView.findViewById(R.id.title_notification)
    private val message : TextView = itemView.findViewById(R.id.message_notification)
    val redDot : ImageView = itemView.findViewById(R.id.img_red)

    override fun bind(item: Any?) {
        val notification = item as Notification
        message.text = notification.message
        title.text = notification.title

        val context = itemView.context
        // The content must be an Offer, or this cast throws while binding rather than on tap.
        val offer = notification.content as Offer
        itemView.setOnClickListener {
            logRecommendClick(context)
            // Setting readed on the bound object lets a later bind of the same item keep the dot
            // hidden.
            notification.readed = true
            redDot.visibility = View.INVISIBLE
            FavoriteCache.addId(notification.contentId)
            (context as MainActivity).openOffer(offer)
        }

        Glide.with(App.instance)
                .load(offer.previewImageUrl)
                .apply(RequestOptions().placeholder(R.mipmap.default_img1).error(R.mipmap.default_img1))
                .into(icon)

        // Both branches set the dot, because a recycled holder may still show the previous item's
        // state.
        if(!notification.readed) {
            redDot.visibility = View.VISIBLE
        } else {
            redDot.visibility = View.INVISIBLE
        }
    }

    private fun logRecommendClick(context: Context) {
        val bundle = Bundle()
        bundle.putInt("click_item_recommend", 1)
        AnalyticsUtils.initialize(context)
        AnalyticsUtils.logEvent("click_item_recommend", bundle)
    }
}
