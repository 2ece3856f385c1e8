/*
 * Each alias names the same class as its target, so type checks, casts and instances behave
 * exactly as for that class, and a renamed target needs changing only here.
 */
package searchui

// The search screen's listeners and runnables (app.search.listeners), under the names SearchActivity uses.

typealias ActivityViewRunnable = app.search.listeners.ViewScrollAction
typealias ChipFocusRunnable = app.search.listeners.FocusRunnable
/**
 * ContentType comes from app.tv.ui, not from the listeners package.
 */
typealias ContentType = app.tv.ui.ContentType
typealias ContentTypeTabKeyListener = app.search.listeners.TabKeyListener
/**
 * This alias targets ChipFocusListener2, while RecentChipFocusListener below targets
 * ChipFocusListener, a different class.
 */
typealias FilterChipFocusListener = app.search.listeners.ChipFocusListener2
typealias FilterChipKeyListener = app.search.listeners.DpadKeyListener
typealias GroupFocusListener = app.search.listeners.ChipGroupFocusListener
typealias RecentChipFocusListener = app.search.listeners.ChipFocusListener
typealias ResultsScrollListener = app.search.listeners.GridPagingScrollListener
typealias SearchBackCallback = app.search.listeners.BackPressCallback
typealias SearchInsetsListener = app.search.listeners.WindowInsetsAndPermissionCallback
/**
 * SourceItem names an option type, not a listener or a runnable.
 */
typealias SourceItem = app.search.listeners.SearchSourceOption
typealias SourceShortcutClickListener = app.search.listeners.SourceClickListener
typealias TvDrawerRunnable = app.search.listeners.SearchScrollRunnable
typealias TvSourceCallback = app.search.listeners.SearchItemHandler
