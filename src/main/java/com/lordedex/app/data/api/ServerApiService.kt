/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions. Each path is relative and
 * is resolved against the base URL of whichever ServerApiClient or other Retrofit instance creates
 * the service. That choice decides whether auth headers are added. The endpoints fall into groups
 * for app auth and device linking, content catalogue lookups, payments, and feedback or crash
 * reports. Every response is wrapped in BaseResponse.
 */
package com.lordedex.app.data.api

import com.lordedex.app.data.model.AuthAccountStatusData
import com.lordedex.app.data.model.AuthCurrentUserData
import com.lordedex.app.data.model.AuthDeviceLinkApproveRequest
import com.lordedex.app.data.model.AuthDeviceLinkApproveResponseData
import com.lordedex.app.data.model.AuthDeviceLinkCancelRequest
import com.lordedex.app.data.model.AuthDeviceLinkCancelResponseData
import com.lordedex.app.data.model.AuthDeviceLinkExchangeRequest
import com.lordedex.app.data.model.AuthDeviceLinkExchangeResponseData
import com.lordedex.app.data.model.AuthDeviceLinkStartRequest
import com.lordedex.app.data.model.AuthDeviceLinkStartResponseData
import com.lordedex.app.data.model.AuthDeviceLinkStatusResponseData
import com.lordedex.app.data.model.AuthLoginResponseData
import com.lordedex.app.data.model.AuthLogoutRequest
import com.lordedex.app.data.model.AuthLogoutResponseData
import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.data.model.AuthNonceResponseData
import com.lordedex.app.data.model.AuthRefreshTokenRequest
import com.lordedex.app.data.model.AuthRefreshTokenResponseData
import com.lordedex.app.data.model.BaseResponse
import com.lordedex.app.data.model.CategoryResponseData
import com.lordedex.app.data.model.CrashReportRequest
import com.lordedex.app.data.model.CrashReportResponseData
import com.lordedex.app.data.model.FeedbackRequest
import com.lordedex.app.data.model.FeedbackResponseData
import com.lordedex.app.data.model.GoogleAccountLoginRequest
import com.lordedex.app.data.model.PaymentCreateRequest
import com.lordedex.app.data.model.PaymentEntitlementResponseData
import com.lordedex.app.data.model.PaymentOrderData
import com.lordedex.app.data.model.PaymentOrderRequest
import com.lordedex.app.data.model.PaymentPlansResponseData
import com.lordedex.app.data.model.SearchRequest
import com.lordedex.app.data.model.SearchResponseData
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.UnifiedDetailResponse
import com.lordedex.app.data.model.UnifiedVideoSourceResponse
import com.lordedex.app.data.model.VideoListResponseData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ServerApiService {

    /**
     * As suspend functions returning a body type, these throw Retrofit's HttpException on a
     * non-2xx status. That includes the local 401 built by LegacySessionAuthInterceptor.
     */
    @GET("api/app/auth/me")
    suspend fun getCurrentUser(): BaseResponse<AuthCurrentUserData>

    @POST("api/app/auth/nonce")
    suspend fun issueAuthNonce(
        @Body request: AuthNonceRequest
    ): BaseResponse<AuthNonceResponseData>

    @POST("api/app/auth/login/google-account")
    suspend fun loginWithGoogleAccount(
        @Body request: GoogleAccountLoginRequest
    ): BaseResponse<AuthLoginResponseData>

    @POST("api/app/auth/logout")
    suspend fun logoutCurrentUser(
        @Body request: AuthLogoutRequest
    ): BaseResponse<AuthLogoutResponseData>

    @POST("api/app/auth/logout")
    suspend fun logoutCurrentUserDirect(
        @Header("Authorization") authorizationHeader: String,
        @Body request: AuthLogoutRequest
    ): BaseResponse<AuthLogoutResponseData>

    @POST("api/app/auth/refresh-token")
    suspend fun refreshPrimaryToken(
        @Body request: AuthRefreshTokenRequest
    ): BaseResponse<AuthRefreshTokenResponseData>

    @POST("api/app/auth/device/pairing")
    suspend fun startDeviceLink(
        @Body request: AuthDeviceLinkStartRequest
    ): BaseResponse<AuthDeviceLinkStartResponseData>

    /**
     * Both values are sent as query parameters on a GET. This is the only device-link call that
     * carries no JSON body.
     */
    @GET("api/app/auth/device/status")
    suspend fun getDeviceLinkStatus(
        @Query("device_code") deviceCode: String,
        @Query("app_instance_id") appInstanceId: String
    ): BaseResponse<AuthDeviceLinkStatusResponseData>

    @POST("api/app/auth/device/cancel")
    suspend fun cancelDeviceLink(
        @Body request: AuthDeviceLinkCancelRequest
    ): BaseResponse<AuthDeviceLinkCancelResponseData>

    @POST("api/app/auth/device/approve")
    suspend fun approveDeviceLink(
        @Body request: AuthDeviceLinkApproveRequest
    ): BaseResponse<AuthDeviceLinkApproveResponseData>

    @POST("api/app/auth/device/exchange")
    suspend fun exchangeDeviceLink(
        @Body request: AuthDeviceLinkExchangeRequest
    ): BaseResponse<AuthDeviceLinkExchangeResponseData>

    /**
     * Takes no parameters. The returned StreamingModel entries are the ones whose ids are passed
     * as model_id to the modelles calls below.
     */
    @GET("api/modelles/models")
    suspend fun getModels(): BaseResponse<List<StreamingModel>>

    @POST("api/modelles/search")
    suspend fun search(@Body request: SearchRequest): BaseResponse<SearchResponseData>

    /**
     * Both model_id and id are required and are percent-encoded by Retrofit as usual.
     */
    @GET("api/modelles/detail")
    suspend fun getDetail(
        @Query("model_id") modelId: String,
        @Query("id") id: String
    ): BaseResponse<UnifiedDetailResponse>

    /**
     * With encoded = true, episodeId is inserted as is and is not encoded again. For example,
     * "ep%2F1" is sent unchanged, where the default would turn it into "ep%252F1". So callers must
     * pass an already-encoded value. A null id is left out of the query.
     */
    @GET("api/modelles/source")
    suspend fun getSource(
        @Query("model_id") modelId: String,
        @Query("episode_id", encoded = true) episodeId: String,
        @Query("id") id: String? = null
    ): BaseResponse<UnifiedVideoSourceResponse>

    /**
     * Same parameters and response type as getSource, including the pre-encoded episode_id, but it
     * calls the download path.
     */
    @GET("api/modelles/download")
    suspend fun getDownloadSource(
        @Query("model_id") modelId: String,
        @Query("episode_id", encoded = true) episodeId: String,
        @Query("id") id: String? = null
    ): BaseResponse<UnifiedVideoSourceResponse>

    @GET("api/modelles/categories")
    suspend fun getCategories(
        @Query("model_id") modelId: String
    ): BaseResponse<CategoryResponseData>

    /**
     * page is sent as its decimal text, for example page=2. No range is checked on the client
     * side.
     */
    @GET("api/modelles/videos")
    suspend fun getVideos(
        @Query("model_id") modelId: String,
        @Query("category_id") categoryId: String,
        @Query("page") page: Int
    ): BaseResponse<VideoListResponseData>

    @GET("api/app/payment/plans")
    suspend fun getPaymentPlans(): BaseResponse<PaymentPlansResponseData>

    @GET("api/app/account/status")
    suspend fun getAccountStatus(): BaseResponse<AuthAccountStatusData>

    @GET("api/app/payment/entitlement")
    suspend fun getPaymentEntitlement(): BaseResponse<PaymentEntitlementResponseData>

    /**
     * Creating and cancelling both return PaymentOrderData, the same shape that getPaymentStatus
     * returns for an order_id.
     */
    @POST("api/app/payment/create")
    suspend fun createPayment(@Body request: PaymentCreateRequest): BaseResponse<PaymentOrderData>

    @POST("api/app/payment/cancel")
    suspend fun cancelPayment(@Body request: PaymentOrderRequest): BaseResponse<PaymentOrderData>

    @GET("api/app/payment/status")
    suspend fun getPaymentStatus(@Query("order_id") orderId: String): BaseResponse<PaymentOrderData>

    /**
     * Feedback and crash reports each post a JSON body through the Gson converter configured on
     * the Retrofit instance.
     */
    @POST("api/app/send_feedback")
    suspend fun submitFeedback(@Body request: FeedbackRequest): BaseResponse<FeedbackResponseData>

    @POST("api/app/send_crash")
    suspend fun submitCrashReport(@Body request: CrashReportRequest): BaseResponse<CrashReportResponseData>
}
