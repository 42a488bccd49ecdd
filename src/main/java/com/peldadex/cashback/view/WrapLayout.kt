/*
 * Flows its visible children into rows, like words in a line. arrange walks them once during
 * measure to get the height and again during layout to place them, so both passes agree on where
 * each row breaks. Items and rows are separated by 8 dp.
 */
package com.peldadex.cashback.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.peldadex.cashback.util.DensityUtils

/**
 * Lays its children left to right in rows, starting a new row when one is full.
 */
class WrapLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewGroup(context, attrs) {

    private val spacing = DensityUtils.dpToPx(context, 8f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = arrange(width - paddingLeft - paddingRight, false) + paddingTop + paddingBottom
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        arrange(r - l - paddingLeft - paddingRight, true)
    }

    /**
     * Walks the visible children in rows no wider than [maxWidth], placing them when [layout] is
     * set, and returns the height of all rows.
     */
    private fun arrange(maxWidth: Int, layout: Boolean): Int {
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // A child starts a new row only when the current row already holds something, so a
            // child wider than maxWidth still gets a row of its own. Example with maxWidth 100 and
            // spacing 8: widths 40, 40, 40 put x at 0, then 48, then 96; since 96 + 40 exceeds
            // 100, the third child wraps to a new row.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            if (layout) {
                child.layout(paddingLeft + x, paddingTop + y,
                        paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            }
            x += child.measuredWidth + spacing
            rowHeight = Math.max(rowHeight, child.measuredHeight)
        }
        return y + rowHeight
    }
}
