package actions

/** The search screen's click listener (SearchActivity's name for ClickActionListener, kinds 15 and 16). */
typealias ActivityClickListener = app.auth.ClickActionListener
