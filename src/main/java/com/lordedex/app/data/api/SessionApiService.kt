package com.lordedex.app.data.api

import com.lordedex.app.data.model.AppSessionRequest
import com.lordedex.app.data.model.AppSessionResponseData
import com.lordedex.app.data.model.BaseResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * App-session endpoint: the app's identity in, a short-lived session token out.
 */
interface SessionApiService {

    @POST("api/app/session")
    suspend fun createSession(@Body request: AppSessionRequest): BaseResponse<AppSessionResponseData>
}
