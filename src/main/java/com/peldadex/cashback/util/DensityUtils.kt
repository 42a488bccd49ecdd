/*
 * Converts dp to pixels with rounding: 3 dp at density 1.5 is 4.5, which becomes 5.
 */
package com.peldadex.cashback.util

import android.content.Context

object DensityUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
