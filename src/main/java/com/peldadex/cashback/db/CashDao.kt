/*
 * Reads and writes the local SQLite tables for the account, search history and favorite ids,
 * taking table and column names from DbContract. The writable database is opened lazily through
 * the CashDbHelper singleton on first use. Every account update matches rows by the user id
 * column, not the row id.
 */
package com.peldadex.cashback.db

import android.content.ContentValues
import com.peldadex.cashback.bean.User

object CashDao {

    private val db by lazy { CashDbHelper.instance.writableDatabase }

    /**
     * Only the first row of the account table is read; an empty table yields null.
     */
    val account: User?
        get() {
            val cursor = db.rawQuery("SELECT * FROM ${DbContract.accountTable()}", null)
            var user: User? = null
            if (cursor.moveToNext()) {
                user = User()
                user.id = cursor.getInt(cursor.getColumnIndex(DbContract.userIdColumn()))
                user.name = cursor.getString(cursor.getColumnIndex(DbContract.nameColumn()))
                user.email = cursor.getString(cursor.getColumnIndex(DbContract.emailColumn()))
                user.password = cursor.getString(cursor.getColumnIndex(DbContract.passwordColumn()))
                user.avatar = cursor.getString(cursor.getColumnIndex(DbContract.photoColumn()))
                user.token = cursor.getString(cursor.getColumnIndex(DbContract.tokenColumn()))
                user.state = cursor.getString(cursor.getColumnIndex(DbContract.stateColumn()))
                val favorStr = cursor.getString(cursor.getColumnIndex(DbContract.favoritesColumn()))
                // Splits on ", ", the same separator that joinToString uses in updateFavorites, so
                // ["a", "b"] is stored as "a, b" and read back as ["a", "b"]. A null column leaves
                // categaries null.
                user.categaries = favorStr?.split(", ")
            }
            cursor.close()
            return user
        }

    /**
     * Each access runs a new query and returns a fresh list with the highest row id first, so the
     * latest insert comes first.
     */
    val history: MutableList<String>
        get() {
            val cursor = db.rawQuery("SELECT * FROM ${DbContract.historyTable()} ORDER BY ${DbContract.idColumn()} DESC", null)
            val list = ArrayList<String>()
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex(DbContract.historyColumn())))
            }
            cursor.close()
            return list
        }

    fun clearHistory() {
        db.delete(DbContract.historyTable(), null, null)
    }

    fun insertHistory(history: String) {
        ContentValues().apply {
            put(DbContract.historyColumn(), history)
            db.insert(DbContract.historyTable(), null, this)
        }
    }

    fun updateFavorites(userId: Int, favorList: List<String>) {
        ContentValues().apply {
            put(DbContract.favoritesColumn(), favorList.joinToString { it })
            updateRow(this, userId)
        }
    }

    fun updateCredentials(userId: Int, email: String, password: String, token: String, state: String) {
        ContentValues().apply {
            put(DbContract.emailColumn(), email)
            put(DbContract.passwordColumn(), password)
            put(DbContract.tokenColumn(), token)
            put(DbContract.stateColumn(), state)
            updateRow(this, userId)
        }
    }

    fun updateProfile(userId: Int, name: String, photo: String) {
        ContentValues().apply {
            put(DbContract.nameColumn(), name)
            put(DbContract.photoColumn(), photo)
            updateRow(this, userId)
        }
    }

    /**
     * Writes a row that holds only the user id; the other columns stay null until
     * updateCredentials, updateProfile or updateFavorites fill them.
     */
    fun insertAccount(userId: Int) {
        ContentValues().apply {
            put(DbContract.userIdColumn(), userId)
            db.insert(DbContract.accountTable(), null, this)
        }
    }

    /**
     * Blanks password, name, token, state and photo but leaves email, favorites and the row
     * itself, so account still returns a user afterwards.
     */
    fun clearAccount(userId: Int) {
        ContentValues().apply {
            put(DbContract.passwordColumn(), "")
            put(DbContract.nameColumn(), "")
            put(DbContract.tokenColumn(), "")
            put(DbContract.stateColumn(), "")
            put(DbContract.photoColumn(), "")
            updateRow(this, userId)
        }
    }

    private fun updateRow(cv: ContentValues, userId: Int) {
        // Affects every row whose user id column equals userId; if no row matches, nothing
        // changes.
        db.update(DbContract.accountTable(), cv, DbContract.userIdColumn() + " = ?", arrayOf(userId.toString()))
    }

    /**
     * Like history, each access queries the table again and returns a new list; this query has no
     * ORDER BY.
     */
    val favoriteIds: MutableList<Int>
        get() {
            val cursor = db.rawQuery("SELECT * FROM ${DbContract.favoriteTable()}", null)
            val list = ArrayList<Int>()
            while (cursor.moveToNext())
                list.add(cursor.getInt(cursor.getColumnIndex(DbContract.favoriteIdColumn())))
            cursor.close()
            return list
        }

    /**
     * Inserts without checking for an existing row, so the same id can be stored more than once.
     */
    fun addFavoriteId(id: Int) {
        ContentValues().apply {
            put(DbContract.favoriteIdColumn(), id)
            db.insert(DbContract.favoriteTable(), null, this)
        }
    }
}
