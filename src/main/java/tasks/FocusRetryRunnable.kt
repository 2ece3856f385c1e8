package tasks

/** The search screen's focus retry (SearchActivity's name for DispatchTask, kind 17). */
typealias FocusRetryRunnable = app.dispatch.DispatchTask
