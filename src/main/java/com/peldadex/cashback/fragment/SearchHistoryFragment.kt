/*
 * Builds the search screen's keyword chips: hot keywords go in one WrapLayout and up to ten local
 * history entries go in another. Each chip is inflated from item_history and runs
 * SearchActivity.search with its text when tapped. The delete icon clears both the in-memory
 * SearchHistory.history and CashDao's stored history, then rebuilds the local section. Only the
 * local section is cleared before it is rebuilt. The hot section is filled once, from
 * onActivityCreated.
 */
package com.peldadex.cashback.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.peldadex.cashback.R
import com.peldadex.cashback.SearchActivity
import com.peldadex.cashback.cache.SearchHistory
import com.peldadex.cashback.db.CashDao
import com.peldadex.cashback.view.WrapLayout

class SearchHistoryFragment : Fragment() {

    companion object {

        fun newInstance(): SearchHistoryFragment {
            return SearchHistoryFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        populateHotKeywords()
        populateLocalHistory()
        // Clears the in-memory list and the stored history before repopulating.
        // populateLocalHistory reads the in-memory list, so the section comes back empty.
        view!!.findViewById<ImageView>(R.id.img_delete).setOnClickListener {
            SearchHistory.history.clear()
            CashDao.clearHistory()
            populateLocalHistory()
        }
    }

    fun populateHotKeywords() {
        val hotKeywords = SearchHistory.hotKeywords
        val inflater = LayoutInflater.from(context)
        hotKeywords.forEach {
            // Inflated with a null parent, so the WrapLayout's addView decides how the chip is
            // laid out.
            val inflate = inflater.inflate(R.layout.item_history, null)
            val tvHistory = inflate.findViewById<TextView>(R.id.tv_history)
            tvHistory.text = it
            tvHistory.setBackgroundResource(R.drawable.bg_top_search)
            tvHistory.setTextColor(context!!.resources.getColor(R.color.colorAccent))
            view!!.findViewById<WrapLayout>(R.id.wrapLayoutTop).addView(inflate)
            bindHistoryClick(inflate, it)
        }
    }

    fun populateLocalHistory() {
        // Existing chips are removed first, so a rebuild after a delete does not stack the new
        // chips on top of the old ones.
        view!!.findViewById<WrapLayout>(R.id.wrapLayoutLocal).removeAllViews()
        val history = SearchHistory.history
        val inflater = LayoutInflater.from(context)

        // Every entry is visited, but only indexes 0 to 9 are inflated. For example, with 15
        // entries the first 10 are shown and the last 5 are skipped.
        history.forEachIndexed { index, s ->
            // Only the first ten local entries are shown
            if (index < 10) {

                val inflate = inflater.inflate(R.layout.item_history, null)
                val tvHistory = inflate.findViewById<TextView>(R.id.tv_history)
                tvHistory.setBackgroundResource(R.drawable.bg_local_search)
                tvHistory.text = s
                tvHistory.setTextColor(context!!.resources.getColor(R.color.colorPrimary))
                view!!.findViewById<WrapLayout>(R.id.wrapLayoutLocal).addView(inflate)
                bindHistoryClick(inflate, s)
            }
        }
    }

    /**
     * The cast requires the host activity to be a SearchActivity. With any other host, a tap
     * throws ClassCastException.
     */
    private fun bindHistoryClick(view: View, keyword: String) {
        view.setOnClickListener {
            (context as SearchActivity).search(keyword)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }
}
