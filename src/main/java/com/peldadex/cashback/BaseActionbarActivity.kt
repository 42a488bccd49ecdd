/*
 * Gives every subclass an action bar with an up arrow, and makes that arrow finish the activity.
 * Other menu items go on to AppCompatActivity's handling, so subclasses can still override
 * onOptionsItemSelected.
 */
package com.peldadex.cashback

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

/**
 * Screens with an action bar whose up arrow closes the screen.
 */
open class BaseActionbarActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
