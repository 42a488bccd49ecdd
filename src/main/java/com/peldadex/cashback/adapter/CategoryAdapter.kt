/*
 * Lists the categories from the shared Category.categaries list, one CategoryViewHolder per entry
 * built from the item_categary layout.
 */
package com.peldadex.cashback.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Category
import com.peldadex.cashback.viewholder.CategoryViewHolder

class CategoryAdapter(context: Context) : RecyclerView.Adapter<CategoryViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    /**
     * One row per entry of the shared Category.categaries list, in list order.
     */
    override fun getItemCount() = Category.categaries.size

    override fun onBindViewHolder(holder: CategoryViewHolder?, position: Int) {
        // Reads the shared list at bind time, so changes to it appear only after the adapter is
        // notified.
        holder!!.bind(Category.categaries[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CategoryViewHolder {
        // Inflated against the parent for layout params but not attached, since RecyclerView
        // attaches rows itself.
        val view = inflater.inflate(R.layout.item_categary, parent, false)
        return CategoryViewHolder(view)
    }
}
