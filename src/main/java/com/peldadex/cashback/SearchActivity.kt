/*
 * Search screen that first shows the search history and then a results list in the same container.
 * A keyboard search stores the query in SearchHistory, locks the input by making it unfocusable,
 * and pushes a HomeFragment for the query onto the back stack. Tapping the locked input pops the
 * results and refocuses it for a new query. Searches and offer opens are each logged as analytics
 * events.
 */
package com.peldadex.cashback

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.EditorInfo
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.cache.SearchHistory
import com.peldadex.cashback.fragment.HomeFragment
import com.peldadex.cashback.fragment.SearchHistoryFragment
import com.peldadex.cashback.util.AnalyticsUtils
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : AppCompatActivity() {

    // Assigned in onCreate before any search runs, so search can refresh its list.
    lateinit var searchFragment: SearchHistoryFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        searchFragment = SearchHistoryFragment.newInstance()
        // The history fragment is not added to the back stack, so back from it leaves the
        // activity.
        showFragment(searchFragment, "search", false)
        focusSearchInput()


        editSearch.setOnEditorActionListener({ _, actionId, _ ->
            var result = false
            // Only the keyboard search action is consumed; any other action returns false and
            // keeps its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = editSearch.text.toString()
                search(query)
                result = true
            }
            result
        })
        cancel.setOnClickListener({
            KeyboardHelper.hideKeyboard(this, editSearch.windowToken)
            finish()
        })
        editSearch.setOnClickListener({
            // An unfocusable input means results are showing, so the tap returns to the history
            // and reopens the keyboard.
            if (!editSearch.isFocusable) {
                supportFragmentManager.popBackStackImmediate()
                focusSearchInput()
            }
        })
    }

    fun search(query: String) {
        editSearch.setText(query)
        // The history list is reloaded only when addHistory reports that it added the query.
        if (SearchHistory.addHistory(query)) {
            searchFragment.populateLocalHistory()
        }
        editSearch.isFocusable = false
        KeyboardHelper.hideKeyboard(this, editSearch.windowToken)
        // Added to the back stack so back or a tap on the input pops it and returns to the
        // history.
        showFragment(HomeFragment.newInstance(false, query), "search_result", true)
        logSearchCount()
    }

    private fun logSearchCount() {
        val bundle = Bundle()
        bundle.putInt("search_count", 1)
        // Initialization is repeated before every logged event.
        AnalyticsUtils.initialize(this)
        AnalyticsUtils.logEvent("search_count", bundle)
    }

    fun focusSearchInput() {
        editSearch.isFocusable = true
        editSearch.isFocusableInTouchMode = true
        editSearch.requestFocus()
        KeyboardHelper.toggleKeyboard(this)
    }

    fun openOffer(offer: Offer) {
        OfferDetailActivity.start(this, MainActivity.getOfferRequestCode(), offer)
        val bundle = Bundle()
        bundle.putInt("click_item", 1)
        AnalyticsUtils.initialize(this)
        AnalyticsUtils.logEvent("click_item", bundle)
    }

    fun showFragment(fragment: Fragment, tag: String, addStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment, tag)
        if (addStack) {
            transaction.addToBackStack(tag)
        }
        // Allowing state loss lets the transaction commit even after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss()
    }
}
