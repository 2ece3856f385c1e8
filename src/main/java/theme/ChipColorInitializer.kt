package theme

import app.player.ui.ConstantProvider

/** Lazy initializer of the search screen's clear-chip colours (ConstantProvider kinds 2 to 4). */
fun ChipColorInitializer(kind: Int): () -> Int = { ConstantProvider(kind).invoke() as Int }
