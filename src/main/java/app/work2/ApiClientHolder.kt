package app.work2

import app.download.ApiFailure
import app.download.ApiResult
import app.download.createPayment
import app.download.getPaymentStatus
import com.google.gson.JsonParser
import com.lordedex.app.data.api.ServerApiClient
import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.PaymentOrderData
import java.io.IOException
import retrofit2.HttpException

/**
 * Holds the authorized backend API used by the payment calls (plans, order create/status). A
 * refused order call gives ApiFailure with the server's status and message, one that did not reach
 * the server ApiFailure without a code, as the payment flow expects.
 */
class ApiClientHolder(val api: ServerApiService = ServerApiClient.instance) {

    suspend fun createPayment(planId: String, amount: Int?, paymentMethod: String?): ApiResult<PaymentOrderData> =
        orFailure { createPayment(this, planId, amount, paymentMethod) }

    suspend fun getPaymentOrderDetail(orderId: String): ApiResult<PaymentOrderData> =
        orFailure { getPaymentStatus(this, orderId) }

    private suspend fun orFailure(call: suspend () -> ApiResult<PaymentOrderData>): ApiResult<PaymentOrderData> = try {
        call()
    } catch (e: HttpException) {
        val body = e.response()?.errorBody()?.string()
        val message = runCatching { JsonParser.parseString(body).asJsonObject.get("message").asString }.getOrNull()
        ApiFailure(e.code(), message?.takeIf { it.isNotBlank() } ?: e.message())
    } catch (e: IOException) {
        ApiFailure(null, e.message ?: e.javaClass.simpleName)
    }
}
