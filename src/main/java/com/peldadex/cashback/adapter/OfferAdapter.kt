/*
 * Pages a list of offers with a loading footer that is always the last row. Offer rows use
 * CountdownViewHolder. The footer row gets a LoadingViewHolder, which is bound with the adapter
 * itself instead of an offer.
 */
package com.peldadex.cashback.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.viewholder.BaseViewHolder
import com.peldadex.cashback.viewholder.CountdownViewHolder
import com.peldadex.cashback.viewholder.LoadingViewHolder

class OfferAdapter(context: Context, val offers: ArrayList<Offer>) : RecyclerView.Adapter<BaseViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    var showFooter = false

    // One extra row for the footer
    override fun getItemCount() = offers.size + 1

    override fun onBindViewHolder(holder: BaseViewHolder?, position: Int) {
        // Branches on holder class, which matches view type only because onCreateViewHolder maps
        // loadingType to LoadingViewHolder.
        if (holder is LoadingViewHolder) holder.bind(this)
        else holder!!.bind(offers[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        if (viewType == loadingType) return LoadingViewHolder(inflater.inflate(R.layout.item_footer, parent, false))
        else return CountdownViewHolder(inflater.inflate(R.layout.item_offer, parent, false))
    }

    /**
     * With an empty offers list, position 0 is the footer.
     */
    override fun getItemViewType(position: Int) = if (position == itemCount - 1) loadingType else itemType

    companion object {
        const val itemType = 0
        const val loadingType = 1
    }
}
