package app.player2

/**
 * Horizontal anchor of a subtitle line or ASS event.
 */
enum class HorizontalAlignment { LEFT, CENTER, RIGHT }
