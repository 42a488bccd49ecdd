/*
 * Lets the user pick favorite categories from a three-column grid, in one of two modes chosen by
 * the "from_setting" extra. From settings, it shows a title and an up arrow; otherwise it hides
 * the action bar and shows a close button for the guide. Next step saves the names of selected
 * categories, marks them changed, starts the upload, and closes. Every exit the screen offers sets
 * "guide_user" to true, while the back button does nothing.
 */
package com.peldadex.cashback

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.adapter.CategoryAdapter
import com.peldadex.cashback.decoration.ItemSpacingDecoration
import com.peldadex.cashback.bean.Category
import com.peldadex.cashback.util.PreferenceUtils
import kotlinx.android.synthetic.main.activity_select_categrary.*

/***
 * SelectCategrary
 * @Desc 选择用户的偏好分类
 */
class SelectCategrary : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_categrary)
        //是否从用户偏好设置过来的，如果是则不用显示引导页
        fromSetting = intent.getBooleanExtra("from_setting", false)
        if (fromSetting) {
            title = "Favorite categories"
            // Throws if the activity has no action bar.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            close_guide.visibility = View.GONE
        } else {
            supportActionBar!!.hide()
            close_guide.visibility = View.VISIBLE
            // The close button exists only in guide mode and ends the guide without saving any
            // selection.
            close_guide.setOnClickListener {
                PreferenceUtils.putBoolean("guide_user", true)
                finish()
            }
        }
        recyclerView.adapter = CategoryAdapter(this)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.addItemDecoration(ItemSpacingDecoration())
        nextStep.setOnClickListener {
            // Only the names of the selected categories are saved, and they are copied before
            // Category.uploadChangedCategories() runs.
            val categories = Category.categaries.filter { it.isSelected }.map { it.name }
            AccountManager.saveFavorites(categories)
            // Marks the favorites as changed before the upload is started.
            PreferenceUtils.putBoolean("categary_change", true)
            Category.uploadChangedCategories()
            PreferenceUtils.putBoolean("guide_user", true)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow, shown only from settings, also counts as finishing the guide.
                PreferenceUtils.putBoolean("guide_user", true)
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    // Not calling super means the back button leaves the screen open; it closes only through
    // close, up or next step.
    override fun onBackPressed() {

    }

    private var fromSetting = false
}
