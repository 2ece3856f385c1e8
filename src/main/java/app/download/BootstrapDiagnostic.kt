package app.download

/**
 * Plain structured diagnostic emitted when a bootstrap stage fails.
 */
data class BootstrapDiagnostic(
    val stage: BootstrapStage,
    val kind: BootstrapErrorKind,
    val host: String? = null,
    val durationMs: Long = 0,
    val responseCode: Int? = null,
    val message: String? = null,
    val htmlTitle: String? = null,
    val bodyPreview: String? = null,
) {
    /** ServerRepository's form: the client's user agent is kept in host, httpCode in responseCode. */
    constructor(
        stage: BootstrapStage,
        kind: BootstrapErrorKind,
        userAgent: String?,
        durationMs: Long,
        httpCode: Int?,
        message: String?
    ) : this(stage, kind, userAgent, durationMs, httpCode, message, null, null)

    /** Short tag built from the stage code and the error-kind code. */
    fun buildTag(): String = "CF-${stage.code}-${kind.code}"

    // The names LaunchActivity's error screen reads (h2-start-auth)
    fun code(): String = buildTag()

    val serverMessage: String?
        get() = message

    val httpCode: Int?
        get() = responseCode

    val errorTitle: String?
        get() = htmlTitle
}
