package app.tv.ui

/** A chip of the TV source drawer, as its click callback names it. */
typealias CategoryItem = HomeTvChipItem
