/*
 * Adds a 16 dp gap, converted to pixels, below every item of the RecyclerView it decorates.
 */
package com.peldadex.cashback.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import com.peldadex.cashback.util.DensityUtils

class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect?, itemPosition: Int, parent: RecyclerView?) {
        outRect!!.set(0, 0, 0, DensityUtils.dpToPx(parent!!.context, 16f))
    }
}
