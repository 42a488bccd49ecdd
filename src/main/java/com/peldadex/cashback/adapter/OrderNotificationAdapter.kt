/*
 * Lists a fixed set of notifications, one OrderNotificationViewHolder row each, in list order. The
 * list is taken at construction and never replaced, so changing what is shown means building a new
 * adapter or changing that list and notifying.
 */
package com.peldadex.cashback.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Notification
import com.peldadex.cashback.viewholder.BaseViewHolder
import com.peldadex.cashback.viewholder.OrderNotificationViewHolder

class OrderNotificationAdapter(context: Context, private val notifications: List<Notification>) : RecyclerView.Adapter<BaseViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(notifications[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder = OrderNotificationViewHolder(inflater.inflate(R.layout.item_notification_order2, parent, false))
}
