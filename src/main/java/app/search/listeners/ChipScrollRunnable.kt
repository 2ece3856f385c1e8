package app.search.listeners

/** The chip-row scroll step under the name the focus listeners use. */
typealias ChipScrollRunnable = ChipScrollAction
