package app.work2

/**
 * Workのgeneration付きのID
 */
data class WorkGenerationalId(
    val workSpecId: String,
    val generation: Int
)
