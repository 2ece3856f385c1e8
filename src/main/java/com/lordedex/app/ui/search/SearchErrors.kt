package com.lordedex.app.ui.search

import app.download.PlaybackException
import app.download.PremiumAccessException

// Names SearchActivity reads from the source errors that ServerRepository throws.

/** Provider (model id) that is under maintenance. */
val PlaybackException.provider: String?
    get() = source

/** Provider (model id) whose request failed. */
val PremiumAccessException.provider: String?
    get() = type

/** Error code of the backend's response body (throwApiError passes it in this field). */
val PremiumAccessException.statusCode: Int?
    get() = retryAfter

/** HTTP status of the failed call. */
val PremiumAccessException.httpStatus: Int?
    get() = httpCode
