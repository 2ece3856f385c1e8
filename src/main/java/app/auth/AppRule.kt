package app.auth

/**
 * One capture tool of CaptureToolRegistry: exact package names, fragments looked for inside a
 * package name, and keywords looked for inside the app label. All lowercase.
 */
data class AppRule(
    val packages: Set<String>,
    val packagePrefixes: Set<String>,
    val nameKeywords: Set<String>
)
