/*
 * Stores the Application in a static field for global access, then hands AppLaunchTask to
 * ThreadUtils and creates directories at process start.
 */
package com.peldadex.cashback

import android.app.Application
import com.peldadex.cashback.util.PathUtils
import com.peldadex.cashback.util.ThreadUtils

class App : Application() {

    companion object {
        lateinit var instance: Application
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ThreadUtils.execute(true, AppLaunchTask)
        PathUtils.createDirectories()
    }
}
