package app.work2

/**
 * 名前と値のペアをとして保持するためのモデル。
 */
class WorkNameValue(
    val name: String,
    val value: String?
)
