/*
 * Checks in one test that the app loads under Robolectric: the manifest's application class and
 * name string, the application theme, a Material widget built in that theme, and LaunchActivity's
 * layout.
 */
package com.lordedex.app

import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.button.MaterialButton
import com.lordedex.app.testing.AppTestRunner
import com.lordedex.app.ui.launch.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class BuildResourcesTest {
    @Test
    fun manifestResourcesAndThemeLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VideoStreamingApp)
        assertEquals("LordeDex", app.getString(R.string.app_name))
        // The theme field holds the manifest's application-level theme, so it must equal the app's
        // own style id.
        val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        assertEquals(R.style.Theme_LordeDex, info.theme)
        // a Material widget needs a MaterialComponents theme: proves library resources link with the app's
        MaterialButton(ContextThemeWrapper(app, R.style.Theme_LordeDex))
        // use closes the controller when the block ends, even if the assertion fails.
        Robolectric.buildActivity(LaunchActivity::class.java).setup().use { controller ->
            assertNotNull(controller.get().findViewById<TextView>(R.id.tvLaunchTitle))
        }
    }
}
