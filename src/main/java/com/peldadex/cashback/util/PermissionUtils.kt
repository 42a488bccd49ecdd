/*
 * Checks and requests runtime permissions: findDeniedPermissions collects the ones not yet
 * granted, requestPermissions asks for that list, and allGranted reads the results delivered back
 * to the activity.
 */
package com.peldadex.cashback.util

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionUtils {


    fun findDeniedPermissions(activity: Activity, vararg permissions: String): List<String> {
        val denyPermissions = ArrayList<String>()
        for (value in permissions) {
            if (ContextCompat.checkSelfPermission(activity, value) != PackageManager.PERMISSION_GRANTED) {
                denyPermissions.add(value)
            }
        }
        return denyPermissions
    }

    fun requestPermissions(activity: Activity, requestCode: Int, permissions: List<String>) {
        ActivityCompat.requestPermissions(
            activity,
            permissions.toTypedArray(),
            requestCode
        )
    }

    /**
     * An empty grantResults array counts as all granted, since all is true when there are no
     * elements.
     */
    fun allGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        return grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

}
