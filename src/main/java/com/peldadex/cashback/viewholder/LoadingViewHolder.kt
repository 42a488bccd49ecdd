/*
 * Footer row whose bound item is the adapter itself. It hides completely when fewer than 10 offers
 * are listed. Otherwise it shows a spinner with "To load more", or, when showFooter is set, "No
 * more offers" with no spinner.
 */
package com.peldadex.cashback.viewholder

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.peldadex.cashback.R
import com.peldadex.cashback.adapter.OfferAdapter

class LoadingViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val progressBar: ProgressBar = itemView.findViewById(R.id.loading)
    private val loadingMessage: TextView = itemView.findViewById(R.id.loading_message)

    override fun bind(item: Any?) {
        val adapter = item as OfferAdapter
        if (adapter.offers.size < 10) {
            itemView.visibility = View.GONE
            progressBar.visibility = View.GONE
        } else {
            itemView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            if (adapter.showFooter) {
                loadingMessage.text = "No more offers"
                progressBar.visibility = View.GONE
            } else {
                loadingMessage.text = "To load more"
            }
        }
    }
}
