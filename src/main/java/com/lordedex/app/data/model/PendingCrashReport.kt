/*
 * Holds one stored crash report: eventId, message and createdAt are required, while screen,
 * session, thread, exception, stack and diagnostic details are optional.
 */
package com.lordedex.app.data.model

data class PendingCrashReport(
    val eventId: String,
    val message: String,
    val createdAt: String,
    val currentScreen: String? = null,
    val sourceId: String? = null,
    val appSessionId: String? = null,
    val threadName: String? = null,
    val exceptionClass: String? = null,
    val stackTrace: String? = null,
    val diagnosticContext: AppReportDiagnosticContext? = null
)
