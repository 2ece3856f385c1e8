package app.player2

import java.util.concurrent.ConcurrentHashMap

/**
 * Parsed ASS script metadata keyed by subtitle URL, filled when an ASS/SSA subtitle is loaded.
 */
object AssMetadataCache {
    val cache = ConcurrentHashMap<String, AssScriptMetadata>()
}
