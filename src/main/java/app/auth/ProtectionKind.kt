package app.auth

/** What a launch protection check found: a known traffic-capture app, an active VPN or a proxy. */
enum class ProtectionKind {
    INTERCEPTOR_APP,
    ACTIVE_VPN,
    ACTIVE_PROXY
}
