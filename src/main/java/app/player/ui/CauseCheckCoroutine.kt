package app.player.ui

/**
 * Sequência com o próprio erro seguido de todas as suas causas, em ordem.
 */
internal fun causeChain(error: androidx.media3.common.PlaybackException): Sequence<Throwable> = sequence {
    var cause: Throwable? = error
    while (cause != null) {
        yield(cause)
        // The sequence is lazy, so causes are read only as it is consumed.
        cause = cause.cause
    }
}
