package listeners

/** The search filter chips' checked-state listener (SearchActivity's name for DrmAndChipCallback). */
typealias FilterCheckedListener = app.player2.DrmAndChipCallback
