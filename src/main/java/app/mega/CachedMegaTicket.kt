/*
 * Pairs a ticket with its expiry time and a mutable mirror index, starting at zero.
 */
package app.mega

internal data class CachedMegaTicket(
    val ticket: MegaTicket,
    @Volatile var activeMirrorIndex: Int,
    val expiresAtMs: Long
) {
    constructor(ticket: MegaTicket, expiresAtMs: Long) : this(ticket, 0, expiresAtMs)
}
