/*
 * Builds the app's folder paths: a Cash folder under the external storage root from StorageUtils,
 * and a tmp folder under the app's private data directory. Each path ends with a slash so callers
 * can append file names directly. createDirectories should run before files are written, since the
 * getters only build strings and never create anything.
 */
package com.peldadex.cashback.util

import android.content.Context
import android.text.TextUtils
import com.peldadex.cashback.App
import java.io.File

object PathUtils{

    private val appFolder="Cash"

    fun createDirectories(){

        FileUtils.ensureDirectory(appDir())
        FileUtils.ensureDirectory(backupDir())
        FileUtils.ensureDirectory(tmpDir())
        FileUtils.ensureDirectory(saveImageDir())
        FileUtils.ensureDirectory(logsDir())

    }


    fun saveImageDir():String{
        return  StorageUtils.getRootPath()+appFolder+"/saveImage/"
    }
    fun appDir(): String {
        return StorageUtils.getRootPath() + appFolder + "/"
    }
    fun backupDir(): String {
        return appDir() + "backup/"
    }
    fun logsDir(): String {
        return appDir() + "logs/"
    }


    /**
     * Prefers the parent of filesDir, so /data/data/(package_name)/files gives
     * /data/data/(package_name)/, but only when that parent is a writable directory; otherwise it
     * builds the same shape from the package name.
     */
    fun dataDir():String{

            val context: Context? = App.instance.applicationContext
            if (context != null) {
                val filesDir: File? = context.getFilesDir()
                // filesDir -> /data/data/(package_name)/files
                if (filesDir != null && filesDir.isDirectory()) {
                    val parentFile = filesDir.parent
                    if (!TextUtils.isEmpty(parentFile)) {
                        val dirFile = File(parentFile)
                        if (dirFile.isDirectory() && dirFile.canWrite()) {
                            return dirFile.getAbsolutePath() + '/'
                        }
                    }
                }
            }
            return "/data/data/" + packageNameOf(App.instance.applicationContext) + '/'


    }

    /**
     * A null context yields an empty package name rather than an exception.
     */
    fun packageNameOf(context: Context?): String {
        return if (context == null) "" else context.packageName
    }
    /**
     * /data/data/(package_name)/Cash/tmp/
     *
     * @see [dataDir]
     */
    fun tmpDir(): String {
        return dataDir() + appFolder + "/tmp/"
    }



}
