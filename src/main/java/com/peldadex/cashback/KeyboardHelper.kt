/*
 * Asks the system InputMethodManager to hide the soft keyboard for a given window token, or to
 * toggle its current visibility.
 */
package com.peldadex.cashback

import android.content.Context
import android.os.IBinder
import android.view.inputmethod.InputMethodManager

object KeyboardHelper {

    fun hideKeyboard(context : Context, windowToken : IBinder) {
        val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        im.hideSoftInputFromWindow(windowToken, 0)
    }

    fun toggleKeyboard(context: Context) {
        val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
