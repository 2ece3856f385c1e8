package app.auth

/** A launcher app whose package is in knownInterceptorPackages, with its visible label. */
data class InterceptorApp(val packageName: String, val label: String)
