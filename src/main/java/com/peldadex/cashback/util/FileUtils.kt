/*
 * Creates a directory and any missing parents when the path does not yet exist.
 */
package com.peldadex.cashback.util

import java.io.File

object FileUtils{

    private val BUFFER_SIZE = 4096

    fun ensureDirectory(path: String) {
        val file = File(path)
        if (!file.exists()) { file.mkdirs() }
    }
}
