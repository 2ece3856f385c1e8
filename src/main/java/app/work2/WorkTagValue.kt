package app.work2

/**
 * このクラスはタグと値のペアを表すモデルです。
 */
class WorkTagValue(
    val tag: String,
    val value: String?
)
