package com.lordedex.app

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer

/**
 * Deferred profile installer
 * Uses WorkManager to install profiles in background without blocking UI
 */
class DeferredProfileInstallerInitializer : Initializer<Unit> {
    // WorkManager first: androidx.startup runs the manifest's initializers in no fixed order.
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(WorkManagerInitializer::class.java)
    
    override fun create(context: Context) {
        Log.d("DeferredProfileInstallerInitializer", "Scheduling deferred profile installation")
        
        try {
            // Schedule background work to install profile
            val request = OneTimeWorkRequestBuilder<ProfileInstallerWorker>()
                .setConstraints(Constraints.Builder().build())
                .build()
            
            // KEEP with a fixed unique name means later app starts add no second install while one
            // is still pending or running. A finished request does not block a new one.
            WorkManager.getInstance(context).beginUniqueWork(
                "profile_install_work",
                androidx.work.ExistingWorkPolicy.KEEP,
                request
            ).enqueue()
            
            Log.d("ProfileInstaller", "Profile installation scheduled to run in background")
        } catch (e: Exception) {
            // Scheduling errors are logged and swallowed, so app startup goes on without the
            // profile install.
            Log.e("ProfileInstaller", "Failed to schedule profile installation", e)
        }
    }
    
}
