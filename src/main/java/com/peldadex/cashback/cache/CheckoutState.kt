/*
 * Holds checkout data in one process-wide object; completeOrder and submitOrder both set completed
 * and move the current order, if there is one, to a different state.
 */
package com.peldadex.cashback.cache

import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.bean.Order

object CheckoutState {
    var orders: ArrayList<Order>? = null
    var order: Order? = null
    var offer: Offer? = null
    var completed: Boolean = false

    fun completeOrder() {
        completed = true
        order?.state = Order.STATE_FOURTH
    }

    fun submitOrder() {
        completed = true
        order?.state = Order.STATE_SECOND
    }

    fun updateOffer(like: Boolean) {
        offer?.liked = like
    }
}
