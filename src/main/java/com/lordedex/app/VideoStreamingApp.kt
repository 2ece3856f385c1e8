package com.lordedex.app

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ImageLoader
import coil.ImageLoaderFactory
import app.auth.ActivityLifecycleDispatcher
import app.auth.AppForegroundObserver
import app.auth.AppHelpers
import app.auth.AppSessionManager
import app.auth.CrashHandler
import app.auth.CrashReporter
import core.ForegroundGuard
import app.auth.ProcessFlags
import app.auth.UserAuthTokenManager
import h6.DownloadManager
import state.SessionStateHolder
import store.SessionStore

/**
 * Application class - handles global application initialization
 * 
 * Implements ImageLoaderFactory to provide the Coil configuration
 * used by all images in the app
 */
class VideoStreamingApp : Application(), ImageLoaderFactory {
    
    override fun onCreate() {
        super.onCreate()
        
        // Make the application context available for resource string lookups
        AppHelpers.appContext = applicationContext
        
        // Initialize foreground observer to track app visibility state
        if (!AppForegroundObserver.started) {
            AppForegroundObserver.started = true
            ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundObserver)
        }
        
        // Initialize crash reporter for uncaught exception handling
        if (!CrashReporter.installed) {
            CrashReporter.installed = true
            CrashReporter.appContext = applicationContext
            registerActivityLifecycleCallbacks(ActivityLifecycleDispatcher(0))
            // The current default handler is read before it is replaced. Swapping these two lines
            // would store CrashHandler itself as previousHandler.
            CrashReporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
        }
        
        // Register lifecycle callbacks for foreground guard
        if (ForegroundGuard.registered.compareAndSet(false, true)) {
            registerActivityLifecycleCallbacks(ActivityLifecycleDispatcher(1))
        }

        // Initialize auth components before UserAuthTokenManager.install
        if (!AppSessionManager.initialized) {
            // The outer check skips the lock after setup. The inner check stops two threads from
            // both building a SessionStore. initialized is assigned last, after every field.
            synchronized(AppSessionManager) {
                if (!AppSessionManager.initialized) {
                    val appContext = applicationContext
                    AppSessionManager.appContext = appContext
                    AppSessionManager.sessionStore = SessionStore(appContext)
                    val stateHolder = SessionStateHolder(AppSessionManager.appContext)
                    AppSessionManager.stateHolder = stateHolder
                    AppSessionManager.sessionState = stateHolder.read()
                    AppSessionManager.initialized = true
                }
            }
        }
        
        // Initialize User Authentication Token Manager for transparent auth handling
        UserAuthTokenManager.install(this)
        
        // Register foreground resume callback once for all activities
        if (ProcessFlags.foregroundResumeRegistered.compareAndSet(false, true)) {
            registerActivityLifecycleCallbacks(ActivityLifecycleDispatcher(2))
        }
        
        // Initialize download manager
        DownloadManager.init(this)
    }
    
    /**
     * Handle system-driven memory pressure by cleaning up download meta files
     * 
     * @param level Trim level indicating app importance level
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        
        // TRIM_MEMORY_UI_HIDDEN (20) = App UI is no longer visible
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // This runs every time the UI is hidden, not only under real memory pressure, so meta
            // files must be safe to lose at that point.
            DownloadManager.deleteMetaFiles()
        }
    }
    
    /**
     * Provide custom ImageLoader with memory caching disabled and a 100 ms crossfade
     * 
     * @return Configured ImageLoader instance
     */
    override fun newImageLoader(): ImageLoader {
        // Returning null from memoryCache disables Coil's memory cache, so no decoded image is
        // reused from memory between requests. The crossfade value is in milliseconds.
        val coilBuilder = ImageLoader.Builder(this)
            .memoryCache { null }
            .crossfade(100)

        val imageLoader = coilBuilder.build()

        return imageLoader
    }
}
