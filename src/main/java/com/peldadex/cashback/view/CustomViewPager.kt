/*
 * A ViewPager subclass that adds no behaviour; its overloaded constructor serves both code and XML
 * inflation.
 */
package com.peldadex.cashback.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs)
