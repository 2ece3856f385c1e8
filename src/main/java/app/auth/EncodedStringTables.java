package app.auth;

import app.lang.StreamResolver;

/**
 * Encoded tables, each with a lazily resolved value.
 */
public abstract class EncodedStringTables {
    /**
     * decodeString XORs every entry with 0x5A, so edits must be stored in encoded form.
     */
    public static final int[] ENCODED_TABLE_A = new int[] {50, 46, 46, 42, 41, 96, 117, 117, 57, 51, 52, 63, 60, 54, 53, 45, 116, 55, 35, 116, 51, 62, 117};
    public static final int[] ENCODED_TABLE_B = new int[] {50, 46, 46, 42, 41, 96, 117, 117, 52, 61, 51, 52, 46, 51, 42, 35, 59, 104, 116, 57, 51, 52, 63, 60, 54, 53, 45, 116, 55, 35, 116, 51, 62, 117};
    public static final int[] ENCODED_TABLE_C = new int[] {50, 46, 46, 42, 41, 96, 117, 117, 57, 51, 52, 63, 60, 54, 53, 45, 116, 55, 35, 116, 51, 62, 117, 47, 42, 62, 59, 46, 63, 116, 48, 41, 53, 52};
    public static final int[] ENCODED_TABLE_D = new int[] {57, 51, 52, 63, 60, 54, 53, 45, 116, 55, 35, 116, 51, 62};
    public static final int[] ENCODED_TABLE_E = new int[] {52, 61, 51, 52, 46, 51, 42, 35, 59, 104, 116, 57, 51, 52, 63, 60, 54, 53, 45, 116, 55, 35, 116, 51, 62};
    public static final int[] ENCODED_TABLE_F = new int[] {41, 46, 59, 61, 51, 52, 61, 116, 57, 51, 52, 63, 60, 54, 53, 45, 116, 55, 35, 116, 51, 62};
    /**
     * Each resolver wraps a provider indexed 0 to 5, and its value is produced when first used.
     */
    public static final StreamResolver lazyDecoder0 = new StreamResolver(new LazyValueProvider(0));
    public static final StreamResolver lazyDecoder1 = new StreamResolver(new LazyValueProvider(1));
    public static final StreamResolver lazyDecoder2 = new StreamResolver(new LazyValueProvider(2));
    public static final StreamResolver lazyDecoder3 = new StreamResolver(new LazyValueProvider(3));
    public static final StreamResolver lazyDecoder4 = new StreamResolver(new LazyValueProvider(4));
    public static final StreamResolver lazyDecoder5 = new StreamResolver(new LazyValueProvider(5));
    /**
     * Masked link tables of the account screen's channel buttons and their 9-entry XOR key; the
     * account menu joins and unmasks them itself (telegram uses 3 parts, whatsapp 5).
     */
    public static final int[][] telegramParts = AppHelpersKt.getFragmentsB();
    public static final int[][] whatsappParts = AppHelpersKt.getFragmentsC();
    public static final int[] key = AppHelpersKt.getMaskKey();

    /**
     * Decodes a table by XOR with 0x5A; the clock-derived bit is applied twice and cancels out.
     */
    public static String decodeString(int[] encoded) {
        // Obtain a transient key bit from the system clock
        int key = (int) (System.nanoTime() & 1L);
        // Output length equals input length. Each int becomes one char, and an empty table gives
        // an empty string.
        char[] out = new char[encoded.length];
        for (int idx = 0, len = encoded.length; idx < len; idx++) {
            int b = encoded[idx];
            int k = 0x5A;  // base key
            if (key != 0) {
                k = k ^ key ^ key;  // equivalent to (k ^ key) ^ key, cancels out
            }
            // Casting to char keeps only the low 16 bits of the XOR result.
            out[idx] = (char) (b ^ k);
        }
        return new String(out);
    }
}
