/*
 * Category pairs a display name with a selector drawable and a mutable selection flag. The
 * companion builds a fixed list of nine categories the first time it is read. Each entry is
 * pre-selected when its name appears in the current user's saved category names.
 * uploadChangedCategories sends the user's names to the server only when a "categary_change"
 * preference flag is set, and clears that flag after a successful upload.
 */
package com.peldadex.cashback.bean

import android.support.annotation.DrawableRes
import android.util.Log
import com.peldadex.cashback.R
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.util.PreferenceUtils
import com.peldadex.cashback.util.ThreadUtils
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient

class Category(val name: String, @param:DrawableRes val iconRes: Int) {

    var isSelected: Boolean = false
    companion object {

        /**
         * The lazy block runs once per process, so selection reflects the user's list at the
         * moment of first access; later changes to AccountManager.user.categaries do not re-mark
         * these shared instances.
         */
        val categaries: List<Category> by lazy {
            val categories = ArrayList<Category>()
            categories.add(Category("Accessories", R.drawable.selector_categary_item_1))
            categories.add(Category("Clothing", R.drawable.selector_categary_item_2))
            categories.add(Category("Electronics", R.drawable.selector_categary_item_3))
            categories.add(Category("Gifts", R.drawable.selector_categary_item_4))
            categories.add(Category("Health&Beauty", R.drawable.selector_categary_item_5))
            categories.add(Category("Pets", R.drawable.selector_categary_item_6))
            categories.add(Category("Shoes", R.drawable.selector_categary_item_7))
            categories.add(Category("Sports", R.drawable.selector_categary_item_8))
            categories.add(Category("Toys&Kits", R.drawable.selector_categary_item_9))
            // mark the categories the user has already chosen
            val categary = AccountManager.user.categaries
            if (categary != null) {
                for (c in categories) {
                    // Matching is by exact name string, so a stored "Toys & Kits" would not select
                    // "Toys&Kits".
                    if (categary.contains(c.name)) {
                        c.isSelected = true
                    }
                }
            }
            categories
        }

        fun uploadChangedCategories() {
            val categary = AccountManager.user.categaries
            val categary_change = PreferenceUtils.getBoolean("categary_change", false)
            // The upload is skipped when logged out, when the flag is unset, or when the list is
            // null or empty; in every skipped case the flag keeps its value.
            if (AccountManager.isLoggedIn && categary_change && categary != null && !categary.isEmpty()) {
                ThreadUtils.execute(true, Runnable {
                    // The body is the list's toString form, for example [Pets, Shoes].
                    HttpClient.postJson("http://api.service.example/favorite", object : ApiCallback {
                        override fun onSuccess(data: String) {
                            // The flag is cleared only here, so an upload that does not succeed
                            // leaves it set and a later call tries again.
                            PreferenceUtils.putBoolean("categary_change", false)
                            Log.e("cpx", "uploadCategary success")
                        }

                        override fun onError(errCode: Int, errMsg: String) {

                        }
                    }, categary.toString())
                })
            }
        }
    }
}
