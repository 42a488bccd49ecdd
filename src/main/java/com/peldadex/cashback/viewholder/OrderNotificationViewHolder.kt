/*
 * Binds an order notification with its title, message, update time text and a red dot while
 * unread. A tap logs an analytics event, marks the notification read and hides the dot. It then
 * records contentId in FavoriteCache and opens the order detail screen with the content cast to
 * Order.
 */
package com.peldadex.cashback.viewholder

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.peldadex.cashback.OrderDetailActivity
import com.peldadex.cashback.bean.Notification
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.R
import com.peldadex.cashback.cache.FavoriteCache
import com.peldadex.cashback.util.AnalyticsUtils

class OrderNotificationViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val title : TextView = itemView.findViewById(R.id.title_notification)
    private val message : TextView = itemView.findViewById(R.id.message_notification)
    private val updateTime : TextView = itemView.findViewById(R.id.tv_update_time)
    val redDot : ImageView = itemView.findViewById(R.id.img_red)

    override fun bind(item: Any?) {
        val notification = item as Notification
        message.text = notification.message
        title.text = notification.title
        updateTime.text = notification.updatedAtText

        val context = itemView.context
        itemView.setOnClickListener {
            logOrderDetailClick(context)
            notification.readed = true
            redDot.visibility = View.INVISIBLE
            FavoriteCache.addId(notification.contentId)
            // The cast happens on tap, so content that is not an Order fails only when the row is
            // clicked.
            OrderDetailActivity.start(context, notification.content as Order)
        }

        // Both branches set the dot, because recycled holders keep the previous row's visibility.
        if(!notification.readed) {
            redDot.visibility = View.VISIBLE
        } else {
            redDot.visibility = View.INVISIBLE
        }
    }

    private fun logOrderDetailClick(context: Context?) {
        val bundle = Bundle()
        bundle.putInt("click_orderdetail_noti", 1)
        AnalyticsUtils.initialize(context!!)
        AnalyticsUtils.logEvent("click_orderdetail_noti", bundle)
    }
}
