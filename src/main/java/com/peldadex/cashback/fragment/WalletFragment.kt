/*
 * Shows the user's reward orders in a tabbed pager, sums them into withdrawable, pending and
 * lifetime amounts, and submits withdraw requests. loadOrders fetches the order list over HTTP,
 * parses it into Order objects, stores it in CheckoutState.orders, then hands it to the adapter
 * and to updateTotals. A reload is triggered by account changes, pull-to-refresh, activity
 * creation and the fragment becoming visible. The adapter is created in onActivityCreated, and
 * every later use of it relies on that having run first.
 */
package com.peldadex.cashback.fragment

import android.content.Context
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import com.peldadex.cashback.R
import com.peldadex.cashback.account.AccountListener
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.adapter.OrderPagerAdapter
import com.peldadex.cashback.bean.Order
import com.peldadex.cashback.cache.CheckoutState
import com.peldadex.cashback.dialog.PaypalDialog
import com.peldadex.cashback.dialog.WaitDialog
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.AnalyticsUtils
import com.peldadex.cashback.util.ConnectionChecker
import com.peldadex.cashback.util.ThreadUtils
import kotlinx.android.synthetic.main.fragment_wallet.*
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

class WalletFragment : Fragment() {
    /**
     * Registered in onCreate and removed in onDestroy, so orders reload on account changes for as
     * long as the fragment exists.
     */
    private val stateListener = object : AccountListener {
        override fun onAccountChanged(hasAccount: Boolean) {
            loadOrders()
        }
    }
    /**
     * Given to the PaypalDialog opened when the server reports a missing PayPal e-mail, so closing
     * that dialog submits the withdraw request again.
     */
    val redeemListener = object : PaypalDialog.PaypalCallback {
        override fun onResult(success: Boolean) {
            // The withdraw request is retried whatever success is.
            requestWithdraw(context!!)
        }
    }

    /**
     * loadOrders, onResume and updateTotals's callers all read this, so it must be set before they
     * run.
     */
    lateinit var adapter: OrderPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccountManager.addAccountListener(stateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        AccountManager.removeAccountListener(stateListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Pull-to-refresh only while the app bar is fully expanded
        appbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset -> swipeRefreshLayout.isEnabled = verticalOffset >= 0 })

        adapter = OrderPagerAdapter(context!!)
        viewpager.adapter = adapter
        tabs.setupWithViewPager(viewpager)
        swipeRefreshLayout.setOnRefreshListener {
            loadOrders()
        }

        loadOrders()
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        if (visible && isAdded) {
            loadOrders()
        }
    }

    /**
     * Each state check is independent, so one order can feed several totals. For example, an
     * unpaid order whose state is at least STATE_THIRD and equals STATE_FIFTH, with price 2.0 and
     * commentPrice 0.5, adds 2.5 to both lifetime and withdrawable money.
     */
    fun updateTotals(orders: ArrayList<Order>) {
        var realMoney = BigDecimal("0.0")
        var pendingMoney = BigDecimal("0.0")
        var incomeMoney = BigDecimal("0.0")
        for (order in orders) {
            if (order.state == Order.STATE_SECOND) {
                // Each BigDecimal is built from the amount's string form, so the totals add the
                // printed decimal digits.
                pendingMoney = pendingMoney.add(BigDecimal(order.offer.price.toString()))
            }
            if (order.state == Order.STATE_FOURTH) {
                pendingMoney = pendingMoney.add(BigDecimal(order.offer.commentPrice.toString()))
            }
            // Withdrawable money only counts rewards not paid out yet
            if (order.state >= Order.STATE_THIRD) {
                incomeMoney = incomeMoney.add(BigDecimal(order.offer.price.toString()))
                if (!order.orderPayed) {
                    realMoney = realMoney.add(BigDecimal(order.offer.price.toString()))
                }
            }
            if (order.state == Order.STATE_FIFTH) {
                incomeMoney = incomeMoney.add(BigDecimal(order.offer.commentPrice.toString()))
                if (!order.commentPayed) {
                    realMoney = realMoney.add(BigDecimal(order.offer.commentPrice.toString()))
                }
            }
        }


        // The button is enabled only when the withdrawable total is not zero.
        getCash.isEnabled = realMoney.toFloat() != 0f
        // This replaces the listener on every totals update. A click starts the withdraw request
        // first and then logs the analytics event.
        getCash.setOnClickListener {
            requestWithdraw(context!!)

            val bundle = Bundle()
            bundle.putInt("click_redeem", 1)
            trackEvent("click_redeem", bundle)
        }
        tv_money.text = realMoney.toString()
        tv_money_pending.text = pendingMoney.toString()
        tv_money_lifetime.text = "${incomeMoney}"
    }

    private fun trackEvent(name: String, bundle: Bundle) {
        // Analytics is initialized before every event, so logging does not depend on earlier
        // setup.
        AnalyticsUtils.initialize(context!!)
        AnalyticsUtils.logEvent(name, bundle)
    }

    override fun onResume() {
        super.onResume()
        // Clears the flag so a finished checkout re-renders the totals only once. It reuses the
        // adapter's current orders and makes no network request.
        if (CheckoutState.completed) {
            CheckoutState.completed = false
            updateTotals(adapter.orders)
            adapter.updateOrders(adapter.orders)
        }
    }

    private fun requestWithdraw(context: Context) {
        // The wait dialog stays up until either callback dismisses it.
        val dialog = WaitDialog.createDialog(context)
        dialog.show()
        ThreadUtils.execute(true, Runnable {
            HttpClient.postJson("https://api.rewards.example/withdraw_request", object : ApiCallback {
                override fun onSuccess(data: String) {
                    dialog.dismiss()
                    // getBoolean and getString throw if "success" or "state" is missing. When the
                    // request fails, a state not listed below shows no message.
                    val result = JSONObject(data)
                    val success = result.getBoolean("success")
                    val errorcode = result.getString("state")
                    if (success) {
                        showToast("To apply for cash withdrawals success")
                    } else if ("NONE_COMPLETE_ORDER" == errorcode) {
                        showToast("To complete the order to get rewards")
                    } else if ("PAPLY_IS_NULL" == errorcode) {
                        showToast("Only fill out the PayPal E-mail, can rapidly")
                        // The dialog's callback calls requestWithdraw again, so this can loop for
                        // as long as the server keeps returning this state.
                        PaypalDialog(context, redeemListener).show()
                    } else if ("ONLY_BONUS_ORDER" == errorcode) {
                        showToast("You must complete an order to extract bounty")
                    } else if ("ALREADY_PENDDING" == errorcode) {
                        showToast("Please do not repeat to submit application for withdrawal")
                    }
                }

                override fun onError(errorCode: Int, errMsg: String) {
                    dialog.dismiss()
                    // The server's message is shown to the user unchanged.
                    showToast(errMsg)
                }
            }, null)
        })
    }

    private fun loadOrders() {
        // When offline, the list is emptied and the spinner stopped without a request. The totals
        // keep their previous values.
        if (!ConnectionChecker.isConnected()) {
            adapter.clearOrders()
            // The safe call skips the spinner when the view lookup yields null.
            swipeRefreshLayout?.isRefreshing = false
            return
        }

        swipeRefreshLayout?.isRefreshing = true

        ThreadUtils.execute(true, Runnable {
            HttpClient.get("https://api.rewards.example/orders", object : ApiCallback {
                override fun onSuccess(data: String) {
                    // Responses that arrive after the fragment is detached or removed are dropped.
                    if (!isAdded) return
                    swipeRefreshLayout?.isRefreshing = false
                    // The response must be a JSON array. Its elements are parsed in order, and any
                    // malformed element throws.
                    val array = JSONArray(data)
                    val list = ArrayList<Order>()
                    var i = 0
                    val n = array.length()
                    while (i < n) {
                        list.add(Order.fromJson(array.getJSONObject(i)))
                        ++i
                    }
                    // The list is published to CheckoutState before the adapter and totals are
                    // refreshed from it.
                    CheckoutState.orders = list
                    adapter.updateOrders(list)
                    updateTotals(list)
                }

                override fun onError(errorCode: Int, errMsg: String) {
                    // On failure, the pager is emptied and every total is reset to zero instead of
                    // keeping the last data.
                    if (!isAdded) return
                    swipeRefreshLayout?.isRefreshing = false
                    adapter.updateOrders(ArrayList())
                    updateTotals(ArrayList())
                }
            })
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns a fresh instance with no arguments.
         */
        fun newInstance(): Fragment {
            return WalletFragment()
        }
    }
}
