/*
 * Creates and upgrades the SQLite database "db_app" that CashDao uses, through one shared instance
 * built from the application context. onCreate makes the account, history and favorite tables.
 * onUpgrade drops all three and rebuilds them, so stored data is lost whenever the version number
 * rises.
 */
package com.peldadex.cashback.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.peldadex.cashback.App

class CashDbHelper(context: Context) : SQLiteOpenHelper(context, "db_app", null, 102) {

    companion object {
        /**
         * Built on first access, so App.instance must be set before any database call.
         */
        val instance by lazy { CashDbHelper(App.instance) }
    }

    /**
     * The autoincrement id is the row key; CashDao matches on the separate user id column.
     */
    private val createAccountTableSql = "CREATE TABLE IF NOT EXISTS ${DbContract.accountTable()}(${DbContract.idColumn()} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ${DbContract.nameColumn()} VARCHAR, ${DbContract.emailColumn()} VARCHAR, ${DbContract.photoColumn()} VARCHAR, ${DbContract.userIdColumn()} INTEGER, ${DbContract.passwordColumn()} VARCHAR, ${DbContract.favoritesColumn()} VARCHAR, ${DbContract.stateColumn()} VARCHAR, ${DbContract.tokenColumn()} VARCHAR);"
    private val dropAccountTableSql = "DROP TABLE ${DbContract.accountTable()};"

    private val createHistoryTableSql: String = "CREATE TABLE IF NOT EXISTS ${DbContract.historyTable()}(${DbContract.idColumn()} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ${DbContract.userIdColumn()} INTEGER, ${DbContract.historyColumn()} VARCHAR);"
    private val dropHistoryTableSql = "DROP TABLE ${DbContract.historyTable()};"

    private val createFavoriteTableSql: String = "CREATE TABLE IF NOT EXISTS ${DbContract.favoriteTable()}(${DbContract.idColumn()} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ${DbContract.favoriteIdColumn()} INTEGER);"
    private val dropFavoriteTableSql = "DROP TABLE ${DbContract.favoriteTable()};"

    override fun onCreate(db: SQLiteDatabase?) {
        db?.apply {
            execSQL(createAccountTableSql)
            execSQL(createHistoryTableSql)
            execSQL(createFavoriteTableSql)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.apply {
            execSQL(dropAccountTableSql)
            execSQL(dropHistoryTableSql)
            execSQL(dropFavoriteTableSql)
            // Dropping before recreating is needed because IF NOT EXISTS would otherwise keep the
            // old table layout.
            onCreate(this)
        }
    }
}
