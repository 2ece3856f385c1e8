package com.lordedex.app

import android.content.Context
import android.util.Log
import androidx.profileinstaller.ProfileInstaller
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background worker to install the optimized profile
 * This runs off the main thread and won't block the UI
 */
class ProfileInstallerWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    
    override fun doWork(): Result {
        return try {
            Log.d("ProfileInstallerWorker", "Starting profile installation in background...")
            
            ProfileInstaller.writeProfile(applicationContext)
            
            Log.d("ProfileInstallerWorker", "Profile installation completed successfully")
            Result.success()
        } catch (e: Exception) {
            Log.e("ProfileInstallerWorker", "Failed to install profile", e)
            // Failure rather than retry means WorkManager won't rerun this request. The next app
            // start's KEEP enqueue can schedule it again, since this one has then finished.
            Result.failure()
        }
    }
}
