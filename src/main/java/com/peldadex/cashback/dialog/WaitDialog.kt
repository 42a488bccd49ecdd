/*
 * Builds a plain AlertDialog around a wait layout, shown as a modal indicator while a request
 * runs.
 */
package com.peldadex.cashback.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.peldadex.cashback.R

object WaitDialog {

    /**
     * Callers may pass their own content view; the default inflates dialog_wait with no parent.
     * The dialog is returned unshown.
     */
    fun createDialog(context: Context,
                     content:View = LayoutInflater.from(context).inflate(R.layout.dialog_wait,null)):Dialog{
        return AlertDialog.Builder(context)
                .setView(content)
                .create()
    }
}
