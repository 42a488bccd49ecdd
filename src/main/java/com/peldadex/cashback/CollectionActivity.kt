/*
 * Hosts a single HomeFragment, created with true, in the collection container, and opens its
 * offers in the detail screen. The detail screen is started with MainActivity's offer request
 * code, and its result is matched here against the same code. When the returned like flag is
 * false, the fragment reloads its offers with true. A result without the like extra defaults to
 * true, so the list stays as it is.
 */
package com.peldadex.cashback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.peldadex.cashback.bean.Offer
import com.peldadex.cashback.fragment.HomeFragment

class CollectionActivity : BaseActionbarActivity() {

    /**
     * Assigned in onCreate, which runs before any result is delivered, so onActivityResult can use
     * it directly.
     */
    lateinit var primaryFragment: HomeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_collection)

        // A recreated activity gets its fragment back from the saved state; only a new one is added.
        primaryFragment = supportFragmentManager.findFragmentById(R.id.fragment_container_collection) as HomeFragment?
                ?: HomeFragment.newInstance(true)
        if (!primaryFragment.isAdded) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.fragment_container_collection, primaryFragment)
            // commitAllowingStateLoss lets the add run even after state was saved; the add may
            // then be lost if the activity is restored.
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MainActivity.getOfferRequestCode() && resultCode == Activity.RESULT_OK) {
            // An offer unliked on the detail screen leaves the collection.
            if (!data!!.getBooleanExtra(OfferDetailActivity.extraOfferLike, true)) {
                primaryFragment.loadOffers(true)
            }
        }
    }


    fun openOffer(offer: Offer) {
        OfferDetailActivity.start(this, MainActivity.getOfferRequestCode(), offer)
    }
}
