package app.auth

/**
 * Produces the text of one of EncodedStringTables' tables, picked by index (0 is table A, 5 is
 * table F), through the class's own decodeString.
 */
class LazyValueProvider(private val index: Int) : () -> String {
    override fun invoke(): String = EncodedStringTables.decodeString(
        when (index) {
            0 -> EncodedStringTables.ENCODED_TABLE_A
            1 -> EncodedStringTables.ENCODED_TABLE_B
            2 -> EncodedStringTables.ENCODED_TABLE_C
            3 -> EncodedStringTables.ENCODED_TABLE_D
            4 -> EncodedStringTables.ENCODED_TABLE_E
            5 -> EncodedStringTables.ENCODED_TABLE_F
            else -> throw IllegalArgumentException("No encoded table $index")
        }
    )
}
