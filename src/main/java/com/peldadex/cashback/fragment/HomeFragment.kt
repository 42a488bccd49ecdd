/*
 * Lists offers in a paged RecyclerView, optionally limited to liked offers or to a search query
 * passed through newInstance arguments. loadOffers posts offset and limit to the offers endpoint.
 * It either replaces the list (refresh) or appends the next page, and is driven by
 * swipe-to-refresh, scrolling to the end, first creation and account changes. The loading and
 * lastPage flags stop a scroll from requesting while a request is out or after the last page.
 * Empty lists and failures show a DefView state instead of the list; failures with items already
 * shown only toast.
 */
package com.peldadex.cashback.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.R
import com.peldadex.cashback.account.AccountListener
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.adapter.OfferAdapter
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.ConnectionChecker
import com.peldadex.cashback.util.ThreadUtils
import com.peldadex.cashback.view.DefView
import org.json.JSONObject

class HomeFragment :Fragment() {

    companion object {
        val IS_LIKE_ARG="is_like"

        val SEARCH_KEY="search_key"

        /**
         * The defaults give the plain offer list. A non-empty searchKey adds a query to every
         * request, and isLike sends is_like true.
         */
        fun newInstance(isLike:Boolean=false,searchKey:String=""):HomeFragment{
            val fragment = HomeFragment()
            val arguments = Bundle()
            arguments.putBoolean(IS_LIKE_ARG,isLike)
            arguments.putString(SEARCH_KEY,searchKey)
            fragment.arguments=arguments
            return fragment
        }
    }

    var likeOnly=false
        private set

    var searchKey=""
        private set

    /**
     * This is taken from each response's last_page. It sets the footer and stops later scroll
     * loads.
     */
    var lastPage=false

    /**
     * True while a request is out, so further scrolls do not send the same offset again.
     */
    private var loading=false

    lateinit var adapter:OfferAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both fields keep their defaults, false and empty.
        arguments?.let {
            likeOnly=it.getBoolean(IS_LIKE_ARG,false)
            searchKey=it.getString(SEARCH_KEY,"")
        }
        // Registered for the fragment's whole lifetime and removed in onDestroy, so an account
        // change reloads from offset 0.
        AccountManager.addAccountListener(reloadListener)

    }

    override fun onDestroy() {
        super.onDestroy()
        AccountManager.removeAccountListener(reloadListener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter starts empty and must exist before loadOffers runs, since loadOffers reads
        // adapter.offers.
        adapter = OfferAdapter(context!!, ArrayList())
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter=adapter
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager=LinearLayoutManager(context)
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                loadOffers(true )
            }
        })

        view!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // load the next page once the last item is fully visible
                val manager = recyclerView.layoutManager as LinearLayoutManager
                val pos = manager.findLastCompletelyVisibleItemPosition()
                // Only a scroll by the user counts: a layout pass reports dy 0 while the footer of
                // an empty list is fully visible, and would load offset 0 a second time.
                if (dy>0 && !loading && !lastPage && pos==recyclerView.adapter!!.itemCount-1){
                    loadOffers(false)
                }

            }
        })
        // First load, once the views and listeners are in place.
        loadOffers(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home,container,false)
    }

    fun loadOffers(refresh:Boolean){
        // Offline: with nothing loaded the full-screen no-network view shows, otherwise a toast.
        // The spinner is stopped and loading is left unchanged.
        if (!ConnectionChecker.isConnected()){
            if (adapter.offers.isEmpty()){
                view?.findViewById<DefView>(R.id.defView)?.showNoNetwork()
            }else{
                showToast(getString(R.string.no_network))
            }
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing=false
            return
        }
        loading=true
        if (refresh){
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing=true
        }
        ThreadUtils.execute(true){
            val params = JSONObject()
            if (refresh){
                params.put("offset",0)
            }else{
                // Appending continues from the number of offers already held; for example, 20
                // loaded gives offset 20 with limit 10.
                params.put("offset",adapter.offers.size)
            }
            params.put("limit",10)
            params.put("is_like",likeOnly)
            if (searchKey.isNotEmpty()){
                params.put("query",searchKey)
            }
            HttpClient.postJson("https://api.offerhub.example/offers",object :ApiCallback{
                override fun onSuccess(data: String) {
                    loading=false
                    // loading is cleared before this check so it never stays stuck. If the
                    // fragment is no longer attached, the response is dropped.
                    if (!isAdded){
                        return
                    }
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing=false
                    val json = JSONObject(data)
                    lastPage=json.getBoolean("last_page")
                    val jsonArray = json.getJSONArray("data")
                    val results = ArrayList<Offer>()
                    for (i in 0..jsonArray.length()-1){
                        results.add(Offer.fromJson(jsonArray.getJSONObject(i)))
                    }
                    // In liked-only mode the page is filtered again on each offer's liked flag, so
                    // fewer than ten offers may be added.
                    val ret = if (likeOnly){
                        results.filter { it.liked }.toList()
                    }else{
                        results
                    }
                    // Refresh clears the list only now that the response has arrived, so the old
                    // offers stay visible during the request.
                    if (refresh){
                        adapter.offers.clear()
                    }
                    adapter.offers.addAll(ret)
                    // Checked after merging, so an empty page on append still leaves earlier
                    // offers shown.
                    if (adapter.offers.isEmpty()){
                        view!!.findViewById<DefView>(R.id.defView).show(R.mipmap.no_collection_img,R.string.no_offer)
                    }else{
                        view!!.findViewById<DefView>(R.id.defView).hide()
                    }
                    adapter.notifyDataSetChanged()
                    // The footer flag follows last_page, the same value that stops further scroll
                    // loads.
                    adapter.showFooter=lastPage
                }
                override fun onError(code: Int, errMsg: String) {
                    loading=false
                    if (!isAdded){
                        return
                    }
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing=false
                    // Same split as the offline case: an empty list gets the no-network view,
                    // otherwise a toast.
                    if (adapter.offers.isEmpty()){
                        view!!.findViewById<DefView>(R.id.defView).showNoNetwork()
                    }else{
                        showToast(getString(R.string.no_network))
                    }
                }
            },params.toString())
        }
    }

    private val reloadListener=object :AccountListener{
        override fun onAccountChanged(loggedIn: Boolean) {
            loadOffers(true)
        }
    }
}
