/*
 * Shows a pull-to-refresh list of server notifications, each holding an order or offer payload and
 * a favorite flag. loadNotifications checks connectivity, starts the spinner and runs an HTTP GET
 * through ThreadUtils.execute. Its callback parses the JSON array into Notification items, hands
 * them to the adapter and either hides the DefView or shows its empty state. Loads start from
 * onActivityCreated, from a swipe, from setUserVisibleHint when the fragment becomes visible, and
 * from the account listener. That listener is added in onCreate and removed in onDestroy, so
 * account changes also reload the list while no view exists.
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
import com.peldadex.cashback.adapter.NotificationAdapter
import com.peldadex.cashback.bean.Notification
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.cache.FavoriteCache
import com.peldadex.cashback.util.ConnectionChecker
import com.peldadex.cashback.util.ThreadUtils
import com.peldadex.cashback.view.DefView
import org.json.JSONArray
import org.json.JSONException

class NotificationsFragment : Fragment() {

    /**
     * Registered in onCreate and removed in onDestroy, so a reload can fire while no view exists;
     * the view is then reached through ?.
     */
    private val refreshListener = object: AccountListener {
        override fun onAccountChanged(hasAccount: Boolean) {
            loadNotifications()
        }
    }

    companion object {

        fun newInstance(): Fragment {
            return NotificationsFragment()
        }

    }

    /**
     * Assigned in onActivityCreated. Reading it earlier throws
     * UninitializedPropertyAccessException, so a callback must not reach it before that point.
     */
    lateinit var adapter: NotificationAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    /**
     * Every caller goes through here: the first load, swipes, visibility changes and account
     * changes. Without a connection it returns before any request is made, so the adapter keeps
     * whatever list it already had.
     */
    private fun loadNotifications() {

        // When offline, show the no-network state and stop the spinner that a pull started.
        if (!ConnectionChecker.isConnected()) {
            view?.findViewById<DefView>(R.id.defView)?.showNoNetwork()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            return
        }

        // The spinner is turned on for every load, not only for pulls, and each callback path
        // turns it off again.
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.isRefreshing = true
        ThreadUtils.execute(true, Runnable {
            HttpClient.get("https://api.shop-rebates.example/notification", object: ApiCallback {
                override fun onSuccess(response: String) {
                    // A fragment that is no longer added has lost its view; every later step
                    // needs the view and the initialized adapter.
                    if (!this@NotificationsFragment.isAdded) return
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    // A malformed body, or an item missing one of the keys read below, is handled
                    // as a failed request.
                    val list = ArrayList<Notification>()
                    try {
                        val jsonArray = JSONArray(response)
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val updateAt = jsonObject.getLong("updated_at")
                            val createdAt = jsonObject.getLong("created_at")
                            val title = jsonObject.getString("title")
                            val msg = jsonObject.getString("msg")
                            val type = jsonObject.getInt("type")
                            // Type 0 payloads become an Order and type 1 payloads become an Offer.
                            // Items of any other type are skipped and never reach the list. The
                            // favorite flag comes from looking up the payload's id in
                            // FavoriteCache.
                            if (type == 0) {
                                val order = Order.fromJson(jsonObject.getJSONObject("payload"))
                                list += Notification(type, title, msg, updateAt, createdAt,
                                        order, FavoriteCache.containsId(order.id))
                            } else if (type == 1) {
                                val offer = Offer.fromJson(jsonObject.getJSONObject("payload"))
                                list += Notification(type, title, msg, updateAt, createdAt,
                                        offer, FavoriteCache.containsId(offer.id))
                            }
                        }
                    } catch (e: JSONException) {
                        onError(ApiCallback.exceptionError, e.toString())
                        return
                    }
                    // An empty list shows the no-notifications image and text. For example, a body
                    // of "[]" gives an empty list, and so does an array whose items all have type
                    // 2.
                    if (list.isEmpty()) {
                        view!!.findViewById<DefView>(R.id.defView).show(R.mipmap.no_notifications_img, R.string.no_notifications)
                    } else {
                        view!!.findViewById<DefView>(R.id.defView).hide()
                        adapter.notifyDataSetChanged()
                    }
                    adapter.setNotifications(list)
                }

                // Also reached from the JSONException branch above, so a parse failure and a
                // failed request end the same way. The adapter is emptied and the no-notifications
                // state is shown.
                override fun onError(errCode: Int, errMessage: String) {
                    if (!this@NotificationsFragment.isAdded) return
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    adapter.setNotifications(ArrayList())
                    view!!.findViewById<DefView>(R.id.defView).show(R.mipmap.no_notifications_img, R.string.no_notifications)

                }
            })
        })
    }

    /**
     * Sets up the layout manager, the swipe listener and the adapter, and only then starts the
     * first load. The callbacks use the adapter, so it has to be assigned before that load begins.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            loadNotifications()
        }

        adapter = NotificationAdapter(context!!)
        recyclerView.adapter = adapter

        loadNotifications()
    }

    /**
     * This can be called before the fragment is attached. The isAdded check skips loading in that
     * case, and the load in onActivityCreated covers it instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isAdded) {
            loadNotifications()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AccountManager.removeAccountListener(refreshListener)
    }

    /**
     * Paired with the removal in onDestroy, so the listener lives as long as the fragment instance
     * rather than its view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccountManager.addAccountListener(refreshListener)
    }

}
