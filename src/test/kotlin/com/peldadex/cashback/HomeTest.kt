/*
 * Checks that the home screen lists the offers TestBackend serves, starting from a freshly reset
 * app.
 */
package com.peldadex.cashback

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() {
        // Reading the URL initializes TestBackend before the app is reset.
        TestBackend.url
        resetApp()
    }

    @Test
    fun homeListsTheOffersTheBackendServes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount > 1 }
        // Zero specs are UNSPECIFIED; the layout call that follows makes the list create view
        // holders for its visible rows.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Leather Watch Strap 20mm", first.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(11, list.adapter!!.itemCount)
    }
}
