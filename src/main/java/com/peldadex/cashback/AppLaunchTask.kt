/*
 * Touches the account user, hot keywords and favorite ids at launch, discarding the read values
 * for their side effects.
 */
package com.peldadex.cashback

import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.cache.FavoriteCache
import com.peldadex.cashback.cache.SearchHistory

object AppLaunchTask : Runnable {
    override fun run() {
        AccountManager.user
        SearchHistory.loadHotKeywords()
        FavoriteCache.ids
    }
}
