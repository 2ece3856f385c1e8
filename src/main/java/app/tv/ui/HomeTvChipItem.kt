package app.tv.ui

/**
 * The two flags are independent, so a chip may be both.
 */
data class HomeTvChipItem(
    val label: String,
    val isMaintenance: Boolean,
    val isPremium: Boolean
) {
    /** The source name the chip shows. */
    val name: String get() = label
    val source: String get() = label
}
