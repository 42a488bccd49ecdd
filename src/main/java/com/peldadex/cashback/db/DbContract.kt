/*
 * Holds the database's table and column names as functions that return string constants, so every
 * query spells them the same way. It covers three tables (account, search history and favourites)
 * and the column names they use.
 */
package com.peldadex.cashback.db

/**
 * Table and column names of the app's database.
 */
object DbContract {

    fun accountTable() = "account"

    fun historyTable() = "search_history"

    fun favoriteTable() = "favorite"

    fun idColumn() = "_id"

    fun userIdColumn() = "user_id"

    fun nameColumn() = "name"

    fun emailColumn() = "email"

    fun passwordColumn() = "password"

    fun photoColumn() = "photo"

    fun tokenColumn() = "token"

    fun stateColumn() = "state"

    fun favoritesColumn() = "favorites"

    fun historyColumn() = "history"

    fun favoriteIdColumn() = "favorite_id"
}
