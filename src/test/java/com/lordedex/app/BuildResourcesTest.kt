package com.lordedex.app

import android.content.pm.PackageManager
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildResourcesTest {
    @Test
    fun manifestResourcesAndThemeLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.lordedex.app", app.packageName)
        assertEquals("LordeDex", app.getString(R.string.app_name))
        val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        assertEquals(R.style.Theme_LordeDex, info.theme)
        // a Material widget needs a MaterialComponents theme: proves library resources link with the app's
        MaterialButton(ContextThemeWrapper(app, R.style.Theme_LordeDex))
    }
}
