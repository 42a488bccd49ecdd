/*
 * Declares one untyped bind method, which each holder subclass casts to its own item type.
 */
package com.peldadex.cashback.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: Any?)
}
