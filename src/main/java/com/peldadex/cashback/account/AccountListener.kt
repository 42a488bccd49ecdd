/*
 * Callback that AccountManager invokes whenever an account appears or is cleared.
 */
package com.peldadex.cashback.account

interface AccountListener {

    fun onAccountChanged(hasAccount: Boolean)
}
