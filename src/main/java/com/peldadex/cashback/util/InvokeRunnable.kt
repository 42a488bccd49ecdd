/*
 * Wraps a Kotlin lambda as a Runnable so that Handler.post can take it.
 */
package com.peldadex.cashback.util

internal class InvokeRunnable constructor (
    private val action: () -> Unit
) : Runnable {

    override fun run() {
        action()
    }
}
