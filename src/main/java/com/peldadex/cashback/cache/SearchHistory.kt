/*
 * Keeps search history and hot keywords in memory. History is read from CashDao once, newest
 * first, and addHistory keeps the memory list and the database in step.
 */
package com.peldadex.cashback.cache

import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.util.ThreadUtils
import org.json.JSONArray

object SearchHistory {

    val hotKeywords: ArrayList<String> = arrayListOf()

    val history: MutableList<String> = CashDao.history

    /**
     * @return 是否添加成功
     */
    fun addHistory(content: String): Boolean {
        return if (!history.contains(content)) {
            CashDao.insertHistory(content)
            // Index 0 keeps the newest-first order that the database query returns.
            history.add(0, content)
            true
        } else {
            false
        }
    }

    fun loadHotKeywords() {
        ThreadUtils.execute(true) {
            HttpClient.get("http://api.rewards.example/hot_search_keywords", object : ApiCallback {
                override fun onError(code: Int, errMsg: String) {}
                // Each string of the JSON array is appended to hotKeywords in order; onError
                // leaves the list untouched.
                override fun onSuccess(data: String) {
                    val array = JSONArray(data)
                    (0 until array.length()).mapTo(hotKeywords) { array.getString(it) }
                }
            })
        }
    }
}
