/*
 * Draws a row of round dots for a ViewPager, one per adapter page, and keeps the dot of the
 * selected page in the accent colour by listening for page changes. The dot count is read once, so
 * setViewPager must be called after the pager has its adapter; with no adapter, no dots are made.
 */
package com.peldadex.cashback.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.peldadex.cashback.R
import com.peldadex.cashback.util.DensityUtils

/**
 * One dot per page of a ViewPager; the dot of the current page is highlighted.
 */
class Indicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    fun setViewPager(pager: ViewPager) {
        // Clears the dots left by any earlier call before the new set is added.
        removeAllViews()
        val size = DensityUtils.dpToPx(context, 8f)
        for (i in 0 until (pager.adapter?.count ?: 0)) {
            val dot = View(context)
            // An 8 dp dot with 4 dp on each side leaves 8 dp between neighbouring dots.
            dot.layoutParams = LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) }
            addView(dot)
        }
        // Colours the dots for the page already showing, since onPageSelected only fires on later
        // changes.
        select(pager.currentItem)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
    }

    private fun select(position: Int) {
        for (i in 0 until childCount) {
            val color = if (i == position) ContextCompat.getColor(context, R.color.colorAccent) else Color.LTGRAY
            getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            getChildAt(i).isSelected = i == position
        }
    }
}
