package com.peldadex.cashback.util

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

object ThreadUtils {

         private val mainLooper = Looper.getMainLooper()
         private val mainHandler = Handler(mainLooper);
         private val backgroundExecutor = AsyncTask.THREAD_POOL_EXECUTOR


    fun runOnUiThread(con:()->Unit){
        // On the main thread the action runs inline, before this method returns.
        if (Thread.currentThread() === mainLooper.getThread() ) {
           con()
        } else {
            mainHandler.post(InvokeRunnable(action = con));
        }
    }

    /**
     * Executes the given Runnable on a background thread.
     *
     * @param con the Runnable to execute
     */
    fun executeInBackground(con: Runnable) {
        ThreadUtils.backgroundExecutor.execute(con);
    }

    fun execute(longRunning: Boolean, con: Runnable) {
        if (longRunning) {
            // Long tasks get their own thread instead of occupying the shared AsyncTask pool.
            val Executionthread = Thread(con);
            Executionthread.start();
        } else {
            executeInBackground(con);
        }
    }
}
