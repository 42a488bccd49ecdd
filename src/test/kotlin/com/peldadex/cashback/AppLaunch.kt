/*
 * Launches MainActivity under Robolectric with native graphics and waits for the home list to fill
 * from TestBackend. It then prints the drawer's account fields and each offer row, and renders the
 * window into a 1080 x 1920 PNG.
 */
package com.peldadex.cashback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs the app as its host does: `mvn -q test -Dtest=AppLaunch`. Starts the backend replacement,
 * launches the manifest's launcher activity, prints the first screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {

    @Test
    fun run() {
        // Reading TestBackend.url here initializes the backend before the activity is built.
        println("Backend replacement: ${TestBackend.url}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter!!.itemCount > 1 }
        // A real-time pause of 1.1 s, then one more waitUntil pass, before the screen is read.
        Thread.sleep(1100)
        waitUntil { true }

        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("Drawer: ${text(R.id.tv_userName) ?: ""} ${text(R.id.tv_email)} [${text(R.id.tv_login_info)}]")
        val decor = activity.window.decorView
        // Exact 1080 x 1920 specs lay out the whole window, so the list creates its rows and the
        // drawing fills the bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Rows without a title view are skipped.
            val title = row.findViewById<TextView>(R.id.title) ?: continue
            println("Offer: ${title.text} | ${row.findViewById<TextView>(R.id.tv_monney).text} | ${row.findViewById<TextView>(R.id.expire_time).text}")
        }
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect; the path is relative to the
        // working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
