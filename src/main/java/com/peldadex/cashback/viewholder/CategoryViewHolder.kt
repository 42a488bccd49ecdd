/*
 * Shows one Category's icon and name, and toggles its selection on click. The flag is copied onto
 * the row, label and icon so that all three use their selected-state drawables together. The limit
 * check counts over Category.categaries, not only this row, so it caps selections across the whole
 * list.
 */
package com.peldadex.cashback.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.peldadex.cashback.R
import com.peldadex.cashback.bean.Category

class CategoryViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.name_categary)
    val iconView: ImageView = itemView.findViewById(R.id.icon_categary)

    override fun bind(item: Any?) {
        val category = item as Category
        iconView.setBackgroundResource(category.iconRes)
        nameView.text = category.name
        itemView.isSelected = category.isSelected
        nameView.isSelected = category.isSelected
        iconView.isSelected = category.isSelected
        itemView.setOnClickListener {
            // The check adds one to the current count when selecting and subtracts one when
            // deselecting. For example, with 3 already selected, selecting a fourth gives 4 > 3
            // and is refused, while deselecting gives 2 and passes.
            val selected = !category.isSelected
            // At most 3 categories may be selected at the same time
            if (Category.categaries.count { it.isSelected } +
                            (if (selected) {
                                1
                            } else {
                                -1
                            }) > 3) {
                Toast.makeText(itemView.context, "Choose up to 3 categories that you like", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The Category object holds the selection, so a later bind of the same item restores
            // this state.
            category.isSelected = selected

            itemView.isSelected = selected
            nameView.isSelected = selected
            iconView.isSelected = selected
        }
    }
}
