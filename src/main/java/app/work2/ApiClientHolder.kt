package app.work2

import app.download.ApiResult
import app.download.createPayment
import app.download.getPaymentStatus
import com.lordedex.app.data.api.ServerApiClient
import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.PaymentOrderData

/**
 * Holds the authorized backend API used by the payment calls (plans, order create/status).
 */
class ApiClientHolder(val api: ServerApiService = ServerApiClient.instance) {

    suspend fun createPayment(planId: String, amount: Int?, paymentMethod: String?): ApiResult<PaymentOrderData> =
        createPayment(this, planId, amount, paymentMethod)

    suspend fun getPaymentOrderDetail(orderId: String): ApiResult<PaymentOrderData> =
        getPaymentStatus(this, orderId)
}
