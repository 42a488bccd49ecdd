/*
 * Shows toasts: a Context receiver uses itself, while any other receiver falls back to the
 * application context from App.
 */
package com.peldadex.cashback.toast

import android.content.Context
import android.widget.Toast
import com.peldadex.cashback.App

fun Context.showToast(msg:String,duration:Int = Toast.LENGTH_SHORT){
    Toast.makeText(this,msg,duration).show()
}

fun Any.showToast(msg:String,duration:Int = Toast.LENGTH_SHORT){
    Toast.makeText(App.instance.applicationContext,msg,duration).show()
}
