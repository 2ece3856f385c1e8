package app.player2

/**
 * Live buffering profile. The order matters: VideoPlayerManager reads the ordinal, 0 keeps the
 * stream's own live offsets and 1 holds playback close to the live edge.
 */
enum class LatencyMode { STABLE, LIVE_EDGE }
