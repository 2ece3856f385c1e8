/*
 * Retrofit interface whose sendHeartbeat posts the request body, serialized by the client's
 * converter, to the heartbeat path relative to the base URL, and suspends until the wrapped
 * response arrives.
 */
package com.lordedex.app.data.api

import com.lordedex.app.data.model.AppPresenceHeartbeatRequest
import com.lordedex.app.data.model.AppPresenceHeartbeatResponse
import com.lordedex.app.data.model.BaseResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Presence endpoint: a heartbeat of the running app instance.
 */
interface AppPresenceApiService {

    @POST("api/app/presence/heartbeat")
    suspend fun sendHeartbeat(@Body request: AppPresenceHeartbeatRequest): BaseResponse<AppPresenceHeartbeatResponse>
}
