package com.lordedex.app.h3

import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class H3HomeSmokeTest {
    @Test
    fun phoneMainStarts() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val activity = controller.get()
        println("phone fragments: " + activity.supportFragmentManager.fragments.map { it.javaClass.name } + " finishing=" + activity.isFinishing)
        val looper = Shadows.shadowOf(android.os.Looper.getMainLooper())
        for (id in listOf(com.lordedex.app.R.id.nav_download, com.lordedex.app.R.id.nav_account, com.lordedex.app.R.id.nav_home)) {
            activity.binding.bottomNav.selectedItemId = id
            looper.idle()
            println("phone after nav: " + activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName })
        }
        activity.binding.btnSearch.performClick(); looper.idle()
        println("phone search -> " + Shadows.shadowOf(activity).nextStartedActivity?.component?.className)
        activity.binding.btnHistory.performClick(); looper.idle()
        println("phone history -> " + Shadows.shadowOf(activity).nextStartedActivity?.component?.className)
        activity.binding.btnFavorite.performClick(); looper.idle()
        println("phone favorite -> " + Shadows.shadowOf(activity).nextStartedActivity?.component?.className)
        controller.pause().stop().destroy()
    }

    @Test
    fun tvMainStarts() {
        app.playback.AppPreferences(org.robolectric.RuntimeEnvironment.getApplication()).videoPrefs.edit().putString("display_mode", "tv").commit()
        val controller = Robolectric.buildActivity(TvMainActivity::class.java).setup()
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val activity = controller.get()
        println("tv fragments: " + activity.supportFragmentManager.fragments.map { it.javaClass.name } + " finishing=" + activity.isFinishing)
        val home = activity.supportFragmentManager.fragments.firstOrNull() as? app.tv.ui.HomeFragment
        println("tv home view: " + (home?.view != null))
        val looper = Shadows.shadowOf(android.os.Looper.getMainLooper())
        val b = activity.binding
        for (v in listOf(b.navDownload, b.navHistory, b.navFavorite, b.navAccount, b.navHome, b.navSearch)) {
            v.performClick(); looper.idle()
            println("tv after nav: " + activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName } + " started=" + Shadows.shadowOf(activity).nextStartedActivity?.component?.className)
        }
        controller.pause().stop().destroy()
    }
}
