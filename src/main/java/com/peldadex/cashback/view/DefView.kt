/*
 * Shows an empty-state message over a list. show sets an image and a text, showNoNetwork sets a
 * text alone, and hide removes it again. It starts hidden and lays its content out as a centred
 * vertical column.
 */
package com.peldadex.cashback.view

import android.content.Context
import android.graphics.Color
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.peldadex.cashback.R

/**
 * Empty-state view: an image above a text, hidden until a list has nothing to show.
 */
class DefView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    private val image = ImageView(context)
    private val text = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        text.gravity = Gravity.CENTER
        addView(image)
        addView(text)
        visibility = View.GONE
        // Opaque in the screen's background colour, so that shown it covers the list behind it.
        context.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground)).apply {
            // White is used when the theme defines no colorBackground.
            setBackgroundColor(getColor(0, Color.WHITE))
            // The TypedArray must be recycled once it has been read.
            recycle()
        }
    }

    fun show(@DrawableRes imageRes: Int, @StringRes textRes: Int) {
        image.setImageResource(imageRes)
        image.visibility = View.VISIBLE
        text.setText(textRes)
        visibility = View.VISIBLE
    }

    fun showNoNetwork() {
        // The image is hidden here so that an image set by an earlier show does not stay visible
        // beside the network message.
        image.visibility = View.GONE
        text.setText(R.string.no_network)
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
