package watchers

/** The source drawer's filter field watcher (SearchActivity's name for TaggedTextWatcher). */
typealias DrawerSearchWatcher = app.ui.listeners2.TaggedTextWatcher
