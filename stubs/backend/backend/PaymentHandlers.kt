// Stand-in for the app's backend, used by the start command and the tests: payment plans, orders,
// entitlement and the access it gives. Orders stay unpaid (pending, then expired) unless a test
// calls BackendServer.markOrderPaid(orderId); nothing else makes an entitlement active.
package backend

class PlanDef(val id: String, val name: String, val amount: Int?, val currency: String?, val durationDays: Int?,
              val maxDevices: Int?, val amountMode: String?, val minAmount: Int?, val maxAmount: Int?, val suggestedAmount: Int?,
              val scope: String?, val features: Map<String, Boolean>?, val description: String?)

class Order(val id: String, val plan: PlanDef, val user: User, val appInstanceId: String, val amount: Int, val fee: Int,
            val method: String, val createdAt: Long, val expiresAt: Long) {
    var completedAt: Long? = null
    var cancelledAt: Long? = null

    fun status(now: Long) = when {
        completedAt != null -> "completed"
        cancelledAt != null -> "cancelled"
        now >= expiresAt -> "expired"
        else -> "pending"
    }

    val activeUntil get() = completedAt!! + (plan.durationDays ?: 30) * 86_400_000L
}

/** The entitlement state of a user on one device (PaymentEntitlementResponseData in json). */
class Premium(val active: Boolean, val reason: String?, val access: Map<String, Any?>, val json: Map<String, Any?>) {
    val streaming get() = active && access["streaming"] == true
    val download get() = active && access["download"] == true
}

private const val ORDER_TTL_MS = 30 * 60_000L

internal fun BackendServer.premiumFor(rec: TokenRec?): Premium {
    val none = mapOf("hide_donation_popup" to false, "streaming" to false, "download" to false, "show_premium_packages" to true)
    if (rec == null) {
        return Premium(false, "no_active_entitlement", none, mapOf("active" to false, "entitled" to false,
            "reason" to "no_active_entitlement", "access" to none))
    }
    val now = now()
    val paid = orders.values.filter { it.user === rec.user && it.completedAt != null }
    val current = paid.filter { now < it.activeUntil }
    // A device-scope plan covers only the device that paid for it.
    val usable = current.filter { !it.plan.scope.equals("device", true) || it.appInstanceId == rec.appInstanceId }
    val limit = usable.maxOfOrNull { it.plan.maxDevices ?: Int.MAX_VALUE }
    val devices = rec.user.devices.values.toList()
    val deviceIndex = devices.indexOfFirst { it.appInstanceId == rec.appInstanceId }
    val reason = when {
        paid.isEmpty() -> "no_active_entitlement"
        current.isEmpty() -> "entitlement_expired"
        usable.isEmpty() -> "device_scope_mismatch"
        deviceIndex >= limit!! -> "device_limit_reached"
        else -> null
    }
    val access = if (reason != null) none else none.keys.associateWith { key ->
        key == "show_premium_packages" || usable.any { it.plan.features?.get(key) == true }
    }
    fun deviceJson(device: Device) = mapOf("app_instance_id" to device.appInstanceId, "device_type" to device.deviceType,
        "status" to if (limit == null || devices.indexOf(device) < limit) "active" else "blocked",
        "first_seen_at" to device.firstSeenAt, "last_seen_at" to device.lastSeenAt)
    return Premium(reason == null, reason, access, mapOf("active" to (reason == null), "entitled" to current.isNotEmpty(),
        "reason" to reason, "access" to access, "active_until" to usable.maxOfOrNull { it.activeUntil }?.let { iso(it) },
        "device_limit" to limit?.takeIf { it != Int.MAX_VALUE }, "device_count" to devices.size,
        "device" to devices.getOrNull(deviceIndex)?.let { deviceJson(it) }, "devices" to devices.map { deviceJson(it) },
        "entitlements" to paid.map { entitlementJson(it) }))
}

private fun BackendServer.entitlementJson(order: Order) = mapOf("plan_id" to order.plan.id, "plan_name" to order.plan.name,
    "description" to order.plan.description, "scope" to order.plan.scope, "max_devices" to order.plan.maxDevices,
    "features" to order.plan.features, "source_order_id" to order.id,
    "status" to if (now() < order.activeUntil) "active" else "expired",
    "active_from" to iso(order.completedAt!!), "active_until" to iso(order.activeUntil))

private fun BackendServer.orderJson(order: Order): Map<String, Any?> = mapOf("order_id" to order.id, "status" to order.status(now()),
    "amount" to order.amount, "fee" to order.fee, "total_payment" to order.amount + order.fee, "payment_method" to order.method,
    "payment_number" to if (order.method == "qris") null else "8808" + order.id.filter { it.isDigit() }.takeLast(10),
    "qris_string" to if (order.method == "qris") "QRIS-STANDIN|${order.id}|${order.amount + order.fee}" else null,
    "expired_at" to iso(order.expiresAt), "completed_at" to order.completedAt?.let { iso(it) },
    "cancelled_at" to order.cancelledAt?.let { iso(it) }, "plan" to order.plan,
    "entitlement" to if (order.completedAt != null) entitlementJson(order) else null)

private fun BackendServer.ownOrder(call: Call, orderId: String?): Order {
    val rec = userToken(call)
    val id = orderId ?: throw ApiError(400, "order_id wajib diisi.")
    return orders[id]?.takeIf { it.user === rec.user } ?: throw ApiError(404, "Order tidak ditemukan.")
}

internal fun BackendServer.registerPaymentRoutes() {
    route("GET", "api/app/payment/plans") { call ->
        anyToken(call)
        val methods = catalog.file.paymentMethods.orEmpty()
        ok(mapOf("plans" to catalog.file.plans, "default_payment_method" to (catalog.file.defaultPaymentMethod ?: methods.firstOrNull()),
            "payment_methods" to methods))
    }

    route("GET", "api/app/payment/entitlement") { call ->
        ok(premiumFor(userToken(call)).json)
    }

    // A custom-amount plan takes the amount sent (within its bounds), others their own price.
    route("POST", "api/app/payment/create") { call ->
        val rec = userToken(call)
        val plan = catalog.plan(call.s("plan_id") ?: throw ApiError(400, "plan_id wajib diisi."))
        val amount = if (plan.amountMode == "custom") {
            val sent = call.i("amount") ?: throw ApiError(400, "Nominal wajib diisi.")
            if (sent < (plan.minAmount ?: 1) || sent > (plan.maxAmount ?: Int.MAX_VALUE)) {
                throw ApiError(422, "Nominal harus antara ${plan.minAmount} dan ${plan.maxAmount}.")
            }
            sent
        } else {
            plan.amount ?: throw ApiError(422, "Paket tanpa harga.")
        }
        val methods = catalog.file.paymentMethods.orEmpty()
        val method = call.s("payment_method") ?: catalog.file.defaultPaymentMethod ?: methods.first()
        if (method !in methods) throw ApiError(400, "Metode pembayaran tidak didukung: $method")
        val now = now()
        val id = "ORD-" + iso(now).take(10).replace("-", "") + "-" + (100000 + random.nextInt(900000))
        val fee = if (method == "qris") (amount * 7 + 999) / 1000 else 1000
        val order = Order(id, plan, rec.user, rec.appInstanceId, amount, fee, method, now, now + ORDER_TTL_MS)
        orders[id] = order
        ok(orderJson(order))
    }

    route("GET", "api/app/payment/status") { call ->
        ok(orderJson(ownOrder(call, call.q("order_id"))))
    }

    route("POST", "api/app/payment/cancel") { call ->
        val order = ownOrder(call, call.s("order_id"))
        if (order.status(now()) != "pending") throw ApiError(409, "Order sudah ${order.status(now())}.")
        order.cancelledAt = now()
        ok(orderJson(order))
    }
}
