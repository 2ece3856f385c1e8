/*
 * A successful bootstrap result with its elapsed time and an untyped value.
 */
package app.download

data class Success(val durationMs: Long, val value: Any?) : BootstrapResult() {
    override fun toString(): String = "Success(value=$value, durationMs=$durationMs)"

    /**
     * A null value counts as 0, so a null value with durationMs 5 hashes to 5.
     */
    override fun hashCode(): Int = (value?.hashCode() ?: 0) * 31 + durationMs.hashCode()
}
