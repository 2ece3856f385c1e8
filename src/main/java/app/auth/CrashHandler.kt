package app.auth

import android.os.Process
import kotlin.system.exitProcess

/**
 * `Thread.UncaughtExceptionHandler` that records the crash through `CrashReporter.recordCrash`,
 * ignoring any failure while doing so, and then hands the exception to the previous handler.
 * Without a previous handler the process is killed.
 */
class CrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // A failure while recording must not replace the original crash or skip the handoff below.
        runCatching { CrashReporter.recordCrash(thread, throwable) }
        val previous = CrashReporter.previousHandler
        if (previous != null) {
            previous.uncaughtException(thread, throwable)
        } else {
            // With no previous handler the process ends itself; exitProcess(10) also sets exit
            // status 10.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }
}
