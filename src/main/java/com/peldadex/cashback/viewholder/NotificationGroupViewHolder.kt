/*
 * Shows a group of notifications as one row: the first entry's title and message, plus a badge
 * counting unread entries that is hidden when none are unread. Tapping the root view opens
 * OrderNotificationActivity with the whole list copied into an ArrayList extra, then logs an
 * analytics event.
 */
package com.peldadex.cashback.viewholder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.peldadex.cashback.OrderNotificationActivity
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Notification
import com.peldadex.cashback.util.AnalyticsUtils

class NotificationGroupViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val icon : ImageView = itemView.findViewById(R.id.icon_notification)
    private val title : TextView = itemView.findViewById(R.id.title_notification)
    private val message : TextView = itemView.findViewById(R.id.message_notification)
    private val count : TextView = itemView.findViewById(R.id.tv_count)
    private val root : View = itemView.findViewById(R.id.cl_root)

    override fun bind(item: Any?) {
        val notifications = item as List<Notification>
        val unreadCount = notifications.count { !it.readed }
        count.text = unreadCount.toString()
        // INVISIBLE rather than GONE keeps the badge's space in the layout.
        if(unreadCount <= 0) {
            count.visibility = View.INVISIBLE
        } else {
            count.visibility = View.VISIBLE
        }
        // Reads the first element, so the group list must not be empty.
        message.text = notifications[0].message
        title.text = notifications[0].title
        val context = itemView.context
        root.setOnClickListener {
            context.startActivity(Intent(context, OrderNotificationActivity::class.java).apply {
                // The list is copied into an ArrayList because putParcelableArrayListExtra takes
                // only that type of Parcelable items.
                putParcelableArrayListExtra("order_notification", arrayListOf<Notification>().apply {
                    addAll(notifications)
                })
            })
            logRegisterBonusClick(context)
        }
    }

    private fun logRegisterBonusClick(context: Context?) {
        val bundle = Bundle()
        bundle.putInt("click_RegisterBonus_noti", 1)
        AnalyticsUtils.initialize(context!!)
        AnalyticsUtils.logEvent("click_RegisterBonus_noti", bundle)
    }
}
