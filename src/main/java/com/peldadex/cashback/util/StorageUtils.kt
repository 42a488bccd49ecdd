/*
 * Resolves the external storage root once and caches it with a trailing slash for building paths.
 */
package com.peldadex.cashback.util

import android.os.Environment
import android.text.TextUtils

/**
 * SD card utility class
 *
 */
object StorageUtils{

    private val LIMIT = 10

    private var rootPath: String? = null

    private var sentinel = -1

    private fun resolveRootPath(): String {
        // A null or empty cache means the root is not yet resolved, so only the first call queries
        // Environment.
        if (!TextUtils.isEmpty(rootPath)) {
            return rootPath!!
        }

          rootPath = Environment.getExternalStorageDirectory().toString() + "/"
        return rootPath!!

    }

    fun getRootPath(): String {
        return resolveRootPath()
    }
}
