/*
 * Key words taken from a link key: raw, AES and nonce.
 */
package app.mega

internal data class MegaCryptoMaterial(val rawKeyWords: IntArray, val aesKeyWords: IntArray, val nonceWords: IntArray)
