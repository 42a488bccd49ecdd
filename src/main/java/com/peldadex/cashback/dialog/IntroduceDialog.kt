/*
 * Full-screen walkthrough dialog that shows five fixed introduction pages in a swipeable pager
 * with a page indicator. The inner adapter builds each page on demand from one item layout and
 * fills its title, tip text and image by position. Only the last page shows the getIt button,
 * which dismisses the whole dialog. The close icon dismisses it from any page.
 */
package com.peldadex.cashback.dialog

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sdk.base.core.dialog.FullScreenDialog
import com.peldadex.cashback.R
import com.peldadex.cashback.view.CustomViewPager
import com.peldadex.cashback.view.Indicator

class IntroduceDialog(context: Context) : FullScreenDialog(context) {
    init {
        setContentView(R.layout.dialog_introduce)
        findViewById<CustomViewPager>(R.id.viewPager).adapter = IntroPagerAdapter(context)
        // The indicator is bound after the pager has its adapter, and to the same pager instance,
        // found again by id.
        findViewById<Indicator>(R.id.indicator).setViewPager(findViewById<CustomViewPager>(R.id.viewPager))
        findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Declared inner so page buttons can call the enclosing dialog's dismiss(). The page root view
     * is the key object: instantiateItem returns it and isViewFromObject compares by equality.
     */
    inner class IntroPagerAdapter(private val context: Context) : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Pages that scroll out of range are removed from the pager and inflated again when
            // they return.
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without attaching so the text and visibility can be set first; addView
            // below attaches it.
            val root = LayoutInflater.from(context).inflate(R.layout.item_pager_introduce, container, false)
            when (position) {
                0 -> {
                    root.findViewById<TextView>(R.id.message_2).text="Create An Account"
                    root.findViewById<TextView>(R.id.message_3).text=context.getString(R.string.create_account_tips)
                    // INVISIBLE rather than GONE keeps the button's space, so the layout stays the
                    // same on every page.
                    root.findViewById<android.widget.Button>(R.id.getIt).visibility=View.INVISIBLE
                    root.findViewById<ImageView>(R.id.image_introduce).setImageResource(R.mipmap.work_img1)
                }
                1 -> {
                    root.findViewById<TextView>(R.id.message_2).text="Start Shopping"
                    root.findViewById<TextView>(R.id.message_3).text="Tap the offers you like, and start shopping."
                    root.findViewById<android.widget.Button>(R.id.getIt).visibility=View.INVISIBLE
                    root.findViewById<ImageView>(R.id.image_introduce).setImageResource(R.mipmap.work_img2)
                }
                2 -> {
                    root.findViewById<TextView>(R.id.message_2).text="Verify Order"
                    root.findViewById<TextView>(R.id.message_3).text=context.getString(R.string.upload_validations_tips)
                    root.findViewById<android.widget.Button>(R.id.getIt).visibility=View.INVISIBLE
                    root.findViewById<ImageView>(R.id.image_introduce).setImageResource(R.mipmap.work_img3)
                }
                3 -> {
                    root.findViewById<TextView>(R.id.message_2).text="Upload Reviews"
                    root.findViewById<TextView>(R.id.message_3).text=context.getString(R.string.upload_evaluation_tips)
                    root.findViewById<android.widget.Button>(R.id.getIt).visibility=View.INVISIBLE
                    root.findViewById<ImageView>(R.id.image_introduce).setImageResource(R.mipmap.work_img5)
                }
                4 -> {
                    root.findViewById<TextView>(R.id.message_2).text="Get Paid"
                    root.findViewById<TextView>(R.id.message_3).text=context.getString(R.string.get_paid_tips)
                    root.findViewById<android.widget.Button>(R.id.getIt).visibility=View.VISIBLE
                    root.findViewById<ImageView>(R.id.image_introduce).setImageResource(R.mipmap.work_img4)
                    // On this final page getIt dismisses the dialog, just as the close icon does.
                    root.findViewById<View>(R.id.getIt).setOnClickListener {
                        dismiss()
                    }
                }
            }
            container.addView(root)
            return root
        }

        override fun getCount(): Int {
            // Fixed at five, matching positions 0 to 4 handled above; any other position would get
            // an unfilled page.
            return 5
        }
    }
}
