package app.tv.ui

/**
 * Part of the home header that held focus when it moved into the TV sidebar: the banner rail, the
 * source tabs or the category chips.
 */
enum class FocusSection {
    BANNER,
    SOURCE,
    CATEGORY,
}
