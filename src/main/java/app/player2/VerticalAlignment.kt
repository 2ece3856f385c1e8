package app.player2

/**
 * Vertical anchor of a subtitle line or ASS event.
 */
enum class VerticalAlignment { TOP, MIDDLE, BOTTOM }
