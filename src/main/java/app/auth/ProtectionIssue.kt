package app.auth

/**
 * One finding of the launch protection checks. message is shown to the user; detail holds the
 * package name for an interceptor app and is null for VPN and proxy.
 */
data class ProtectionIssue(
    val kind: ProtectionKind,
    val message: String,
    val detail: String?
)
