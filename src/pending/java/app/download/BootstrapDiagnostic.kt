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
    /** Short tag built from the stage code and the error-kind code. */
    fun buildTag(): String = "CF-${stage.code}-${kind.code}"
}
