/*
 * Holds one content-type choice: its filter value, display label and icon resource.
 */
package app.tv.ui

data class HomeTvContentTypeItem(
    val value: String,
    val label: String,
    val iconResId: Int,
)
