/*
 * Keeps favorite ids in memory, loaded once from the database, and persists each added id.
 */
package com.peldadex.cashback.cache

import com.peldadex.cashback.db.CashDao

object FavoriteCache {

    val ids: MutableList<Int> = CashDao.favoriteIds

    fun addId(id: Int) {
        ids.add(id)
        CashDao.addFavoriteId(id)
    }

    fun containsId(id: Int) = ids.contains(id)
}
