/*
 * Creates a payment order by building a PaymentCreateRequest from the user id, amount and method.
 * A 200 reply with data maps to ApiSuccess, and anything else maps to ApiFailure.
 */
package app.download

import app.work2.ApiClientHolder
import com.lordedex.app.data.api.ServerApiService
import com.lordedex.app.data.model.PaymentCreateRequest
import com.lordedex.app.data.model.PaymentOrderData

suspend fun createPayment(holder: ApiClientHolder, userId: String, amount: Int?, method: String?): ApiResult<PaymentOrderData> {
    val r = (holder.api as ServerApiService).createPayment(PaymentCreateRequest(userId, amount, method))
    if (r.code == 200 && r.data != null) {
        return ApiSuccess(r.data)
    } else {
        return ApiFailure(r.code, r.message)
    }
}
