/*
 * Checks that the package's launch intent targets MainActivity and that the screen it opens, with
 * no saved account, shows the log-in prompt and an empty e-mail line in the drawer. The first
 * assertion shows that Robolectric built the app's own App class as the Application.
 */
package com.peldadex.cashback

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherIntentOpensMainActivityWithGuestDrawer() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(activity.getString(R.string.login_in), activity.findViewById<TextView>(R.id.tv_login_info).text.toString())
        assertEquals("", activity.findViewById<TextView>(R.id.tv_email).text.toString())
    }
}
