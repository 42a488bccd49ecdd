/*
 * Shows notifications in two kinds of row. Order notifications collapse into one header row at the
 * top, which is bound with the whole order list, and offer notifications follow as one row each.
 * setNotifications splits an incoming list by content type and refreshes every row.
 */
package com.peldadex.cashback.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Notification
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.viewholder.BaseViewHolder
import com.peldadex.cashback.viewholder.NotificationGroupViewHolder
import com.peldadex.cashback.viewholder.NotificationViewHolder

class NotificationAdapter(context: Context) : RecyclerView.Adapter<BaseViewHolder>() {
    private var orders: List<Notification> = emptyList()
    private var offers: List<Notification> = emptyList()
    private val inflater = LayoutInflater.from(context)

    // Order notifications are grouped into a single header row at position 0
    override fun getItemViewType(position: Int): Int =
            if (position == 0 && orders.isNotEmpty()) headerType else itemType

    /**
     * Example: 2 orders and 3 offers give 4 rows, while 0 orders and 3 offers give 3.
     */
    override fun getItemCount(): Int = offers.size + if (orders.isNotEmpty()) 1 else 0

    override fun onBindViewHolder(holder: BaseViewHolder?, position: Int) {
        if (getItemViewType(position) == itemType) {
            // When a header exists, offer rows are shifted down by one, so position 2 binds
            // offers[1]. Without orders, position 2 binds offers[2].
            var index = position
            if (orders.isNotEmpty()) index--
            holder!!.bind(offers[index])
        } else {
            holder!!.bind(orders)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        // Any view type other than itemType gets the grouped-order holder.
        if (viewType == itemType) {
            return NotificationViewHolder(inflater.inflate(R.layout.item_notification_offer, parent, false))
        } else {
            return NotificationGroupViewHolder(inflater.inflate(R.layout.item_notification_order, parent, false))
        }
    }

    companion object {
        val itemType = 0
        val headerType = 1
    }

    fun setNotifications(notifications: ArrayList<Notification>) {
        // Notifications whose content is neither Order nor Offer are dropped.
        orders = notifications.filter { it.content is Order }
        offers = notifications.filter { it.content is Offer }
        notifyDataSetChanged()
    }
}
