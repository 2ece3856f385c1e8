package app.mega

import java.io.IOException

/**
 * Keeps the status so 401, 403 and 410 can trigger a ticket refresh.
 */
internal class MegaHttpException(val httpStatus: Int, message: String) : IOException(message)
