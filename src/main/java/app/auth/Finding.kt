package app.auth

/** A runtime trace: code names the check (PROC_MAPS, THREAD_NAME), evidence the matching text. */
data class Finding(val code: String, val evidence: String)
