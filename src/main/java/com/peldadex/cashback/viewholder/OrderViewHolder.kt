/*
 * Binds an Order row from its offer: the rebate amount, the offer title in the activated_time
 * field, and the offer's preview image. Glide loads the image through the application context,
 * with a 300 ms crossfade and a default placeholder. A tap opens the order detail screen for the
 * bound order.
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
import com.peldadex.cashback.OrderDetailActivity
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Order

class OrderViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val money: TextView = itemView.findViewById(R.id.money)
    private val activatedTime: TextView = itemView.findViewById(R.id.activated_time)
    private val shopImage : ImageView = itemView.findViewById(R.id.img_shop)

    override fun bind(item: Any?) {
        val order = item as Order
        val context = itemView.context

        money.text = "$" + order.offer.totalPrice
        activatedTime.text = order.offer.title
        // Each bind sets a new listener that replaces the previous one, so a recycled row opens
        // the order it now shows.
        itemView.setOnClickListener(OrderClickListener(context, order))

        Glide.with(App.instance)
                .load(order.offer.previewImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .apply(RequestOptions().placeholder(R.mipmap.default_img1).error(R.mipmap.default_img1))
                .into(shopImage)
    }

    class OrderClickListener(private val context: Context, private val order: Order) : View.OnClickListener {
        override fun onClick(view: View?) {
            OrderDetailActivity.start(context, order)
        }
    }
}
