package app.tv.ui

/** The video card's D-pad listener, FocusKeyListener kind 2 (any kind other than 0 and 1). */
typealias CardKeyListener = FocusKeyListener
