package viewtasks

/** A posted view action (SearchActivity's name for ViewActionRunnable). */
typealias ViewTask = app.ui.favorite.ViewActionRunnable
