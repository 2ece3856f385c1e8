/*
 * Wraps a successful session response as a SessionResult variant.
 */
package app.download

import com.lordedex.app.data.model.AppSessionResponseData

data class SessionSuccess(val data: AppSessionResponseData) : SessionResult()
