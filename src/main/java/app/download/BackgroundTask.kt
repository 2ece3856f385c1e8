package app.download

import app.auth.AuthCoordinator
import com.lordedex.app.data.model.PaymentOrderData
import com.lordedex.app.data.model.PaymentPlanData
import com.lordedex.app.data.model.UnifiedDetailResponse
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * A title's detail (api/modelles/detail) as a block for withContext. A code other than 200 throws
 * like the other content calls (PremiumAccessException, or PlaybackException for maintenance).
 */
fun BackgroundTask(
    repository: ServerRepository,
    modelId: String,
    id: String,
    continuation: Any?
): suspend CoroutineScope.() -> UnifiedDetailResponse? = {
    val response = repository.api.getDetail(modelId, id)
    if (response.code != 200) {
        repository.throwApiError(response, modelId)
    }
    response.data
}

/**
 * Polls a pending order of the premium screen every 5 s until it is paid (success state), ends
 * without payment (expired state) or the screen cancels the job. Failed status calls keep polling.
 */
fun BackgroundTask(
    activity: PremiumPackagesActivity,
    orderId: String,
    plan: PaymentPlanData,
    continuation: Any?
): suspend CoroutineScope.() -> Unit = {
    while (isActive) {
        delay(5000L)
        val result = withContext(Dispatchers.IO) { activity.paymentClient.getPaymentOrderDetail(orderId) }
        if (result is ApiSuccess) {
            val order: PaymentOrderData = result.data
            AuthCoordinator.savePaymentOrder(activity.preferenceManager, plan.id, order)
            when (order.orderStatus.trim().lowercase(Locale.ROOT)) {
                "completed" -> {
                    // The entitlement and account status are read again before success shows.
                    PremiumPackagesActivity.completePayment(activity, plan, order)
                    break
                }
                "expired", "failed", "cancelled" -> {
                    activity.showExpiredPaymentState()
                    break
                }
            }
        }
    }
}
