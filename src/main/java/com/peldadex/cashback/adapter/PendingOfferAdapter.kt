/*
 * Shows one OrderViewHolder row per order from the item_offer_pending layout. OrderPagerAdapter
 * creates one instance per page, each over that page's filtered copy of the orders. The list is
 * held by reference and only read here.
 */
package com.peldadex.cashback.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.viewholder.BaseViewHolder
import com.peldadex.cashback.viewholder.OrderViewHolder

class PendingOfferAdapter(context: Context, private val orders: ArrayList<Order>) : RecyclerView.Adapter<BaseViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = orders.size

    override fun onBindViewHolder(holder: BaseViewHolder?, position: Int) {
        holder!!.bind(orders[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        return OrderViewHolder(inflater.inflate(R.layout.item_offer_pending, parent, false))
    }
}
