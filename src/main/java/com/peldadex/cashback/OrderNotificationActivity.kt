/*
 * Lists the Notification objects handed in through the "order_notification" extra in a vertical
 * RecyclerView, using OrderNotificationAdapter.
 */
package com.peldadex.cashback

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.peldadex.cashback.adapter.OrderNotificationAdapter
import com.peldadex.cashback.bean.Notification
import kotlinx.android.synthetic.main.activity_order_notification.*

/**
 * The Entrance of Order Notification
 */
class OrderNotificationActivity : BaseActionbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_notification)

        // The list comes back null when the extra is missing, and it is passed to the adapter as
        // it is.
        val notifications = intent.getParcelableArrayListExtra<Notification>("order_notification")
        val adapter = OrderNotificationAdapter(this, notifications)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
    }
}
