package app.download

/**
 * Why a bootstrap step failed; code is the kind part of a diagnostic tag ("CF-MD-DNS").
 */
enum class BootstrapErrorKind(val code: String) {
    DNS("DNS"),
    TIMEOUT("TMO"),
    TLS("TLS"),
    CONNECTION_RESET("RST"),
    HTML_RESPONSE("HTM"),
    UNEXPECTED_CONTENT("UNX"),
    HTTP_ERROR("HTP"),
    EMPTY_DATA("EMP"),
    PARSE_ERROR("PRS"),
    UNKNOWN("UNK")
}
