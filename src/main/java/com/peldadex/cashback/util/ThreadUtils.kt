/*
 * Dispatches work either to the main thread through a Handler on the main looper, or away from it
 * to the shared AsyncTask pool or a new thread.
 */
package com.peldadex.cashback.util

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

object ThreadUtils {

         private val mainLooper = Looper.getMainLooper()
         private val mainHandler = Handler(mainLooper)
         private val backgroundExecutor = AsyncTask.THREAD_POOL_EXECUTOR


    fun runOnUiThread(action:()->Unit){
        // On the main thread the action runs before this returns; from any other thread it is
        // queued and runs later.
        if (Thread.currentThread() === mainLooper.getThread() ) {
           action()
        } else {
            mainHandler.post(InvokeRunnable(action = action))
        }
    }

    /**
     * Executes the given Runnable on a background thread.
     *
     * @param task the Runnable to execute
     */
    fun executeInBackground(task: Runnable) {
        backgroundExecutor.execute(task)
    }

    fun execute(longRunning: Boolean, task: Runnable) {
        if (longRunning) {
            // A dedicated thread keeps a long task from holding one of the shared pool's threads.
            Thread(task).start()
        } else {
            executeInBackground(task)
        }
    }
}
