/*
 * Drives a five-tab pager of orders, one tab per order state. Each page is inflated on demand and
 * shows a RecyclerView with its own PendingOfferAdapter over a filtered copy of the orders.
 * Calling updateOrders or clearOrders rebuilds every page. The emptyState flag decides whether an
 * empty page shows a no-network view or a no-orders message.
 */
package com.peldadex.cashback.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.view.DefView

class OrderPagerAdapter(private val context: Context) : PagerAdapter() {
    var orders = ArrayList<Order>()
        private set
    private val inflater = LayoutInflater.from(context)
    // 0 until orders have been delivered, 1 afterwards
    private var emptyState = 0

    override fun getCount(): Int = tabTitles.size

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.item_pager_order, container, false)
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        list.layoutManager = LinearLayoutManager(context)
        // A state maps to page state-1: state 1 lands on "Submit Order", state 5 on "Finished".
        // States outside 1..5 appear on no page.
        val pageOrders = ArrayList(orders.filter { it.state - 1 == position })
        list.adapter = PendingOfferAdapter(context, pageOrders)
        val defView = view.findViewById<DefView>(R.id.defview)
        if (pageOrders.isEmpty()) {
            // Before any updateOrders call, an empty page is shown as a network problem.
            if (emptyState == 0) defView.showNoNetwork()
            else defView.show(R.mipmap.no_order_img, R.string.no_order)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getPageTitle(position: Int): CharSequence = tabTitles[position]

    companion object {
        val tabTitles = arrayListOf(
                "Submit Order",
                "Order Review",
                "Submit Comment",
                "Comment Review",
                "Finished")
    }

    fun updateOrders(orders: ArrayList<Order>) {
        // Set before notifyDataSetChanged so the rebuilt pages see the delivered state.
        emptyState = 1
        this.orders = orders
        notifyDataSetChanged()
    }

    fun clearOrders() {
        orders = ArrayList()
        emptyState = 0
        notifyDataSetChanged()
    }

    // Forces every page to be recreated on notifyDataSetChanged
    override fun getItemPosition(obj: Any) = POSITION_NONE
}
