package app.lang

/**
 * Lazily resolved value of one encoded table. The provider runs once, on first use of value, and
 * the result is kept for every later read.
 */
class StreamResolver(private val provider: () -> String) : Lazy<String> {
    private val resolved = lazy(provider)

    override val value: String
        get() = resolved.value

    override fun isInitialized(): Boolean = resolved.isInitialized()
}
