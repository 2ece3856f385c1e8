package app.auth

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.media3.common.C
import app.auth.PaymentError as PaymentFailed
import app.auth.PaymentResult as PaymentFlowResult
import app.auth.PendingPayment as PaymentPending
import app.auth.ReportMetadata as ClientInfo
import app.auth.Result as GoogleSignInResult
import app.auth.Failure as GoogleSignInFailure
import app.auth.Success as GoogleSignInSuccess
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.lordedex.app.R
import com.lordedex.app.data.model.PaymentOrderData
import app.playback.AppPreferences
import app.playback.PendingPaymentOrderCacheData
import app.download.ApiFailure
import app.download.ApiSuccess
import app.work2.ApiClientHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * Holds no fields; every instance method delegates its shared logic to companion functions, so any
 * instance behaves the same.
 */
class AuthCoordinator {
    companion object {
        /**
         * Shared instance returned by both the payments and googleSignIn accessors below.
         */
        val instance: AuthCoordinator = AuthCoordinator()
        val fallbackInstance: AuthCoordinator = AuthCoordinator()

        /** The payment flow entry the premium screen orders through. */
        val payments: AuthCoordinator
            get() = instance

        /** The Google sign-in entry of the launch screen. */
        val googleSignIn: AuthCoordinator
            get() = instance

        /** The device's time zone id, e.g. "Asia/Jakarta". */
        fun currentTimeZone(): String = java.util.TimeZone.getDefault().id

        /**
         * Returns the current local time with a colon inserted in the zone offset, since the "Z"
         * pattern letter yields an offset like "+0700", which the regex rewrites to "+07:00".
         */
        fun currentIsoTimestamp(): String {
            val date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
            val formatted = formatter.format(date)
            // The pattern is anchored at the end, so only the trailing four-digit offset is split
            // into hours and minutes.
            return Pattern.compile("([+-]\\d{2})(\\d{2})$")
                .matcher(formatted)
                .replaceAll("$1:$2")
        }

        /**
         * Collects app, signing and device details plus stored preferences into one ClientInfo;
         * each lookup that can fail falls back to null or to a default instead of throwing.
         */
        fun buildClientInfo(
            context: Context,
            appPreferences: AppPreferences,
            hintSource: String?
        ): ClientInfo {
            // Any failure of the package lookup becomes null, which later yields versionName
            // "unknown" and versionCode 1.
            val packageInfo: PackageInfo? = runCatching {
                // API 33 and newer need the PackageInfoFlags overload; older releases use the
                // deprecated int-flag overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
            }.getOrNull()

            // A non-blank hint is trimmed and normalized; a null, empty or whitespace-only hint
            // falls back to the last stored source key.
            val resolvedSource = hintSource?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { AppPreferences.normalizeSource(it) }
                ?: appPreferences.getLastSourceKey()
            val versionName: String = packageInfo?.versionName?.takeIf { it.isNotBlank() } ?: "unknown"
            val versionCode: Int = packageInfo?.let { info ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode is narrowed with toInt(), so only its low 32 bits are kept.
                    info.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode
                }
            } ?: 1
            // Hashes the installed APK file; a missing sourceDir gives null, and a read error is
            // caught by runCatching and also gives null.
            val apkSha256 = runCatching {
                context.applicationInfo?.sourceDir?.let { sourcePath ->
                    sha256Hex(File(sourcePath))
                }
            }.getOrNull()
            // Only the first signature digest is used, and a blank one becomes null.
            val signerSha256 = SigningInfoHelper
                .getSigningInfo(context)
                .signatureDigests
                .firstOrNull()
                ?.takeIf { it.isNotBlank() }

            return ClientInfo(
                appVersion = versionName,
                appVersionCode = versionCode,
                apkSha256 = apkSha256,
                signerSha256 = signerSha256,
                androidVersion = Build.VERSION.RELEASE ?: "unknown",
                androidApiLevel = Build.VERSION.SDK_INT,
                deviceBrand = Build.MANUFACTURER.takeIf { it.isNotBlank() } ?: Build.BRAND ?: "unknown",
                deviceModel = Build.MODEL.takeIf { it.isNotBlank() } ?: "unknown",
                displayMode = appPreferences.getDisplayMode(),
                sourceId = resolvedSource,
                appInstanceId = appPreferences.getAppInstanceId()
            )
        }

        /**
         * Streams the file through SHA-256 in 8 KB chunks so large files are never fully loaded,
         * and returns lowercase hex, two characters per byte, 64 in all.
         */
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                // read() returns -1 at end of stream; each chunk feeds only the bytes actually
                // read into the digest.
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        /**
         * Accepts only a CustomCredential of the Google ID token type; any other credential type
         * is logged and mapped to the processing-failed message.
         */
        fun handleCredentialResponse(
            context: Context,
            response: GetCredentialResponse
        ): GoogleSignInResult {
            val credential = response.credential
            if (credential is CustomCredential &&
                credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
            ) {
                return try {
                    // createFrom throws GoogleIdTokenParsingException when the bundle cannot be
                    // parsed, which the catch below turns into a message.
                    val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    val idToken = googleCredential.idToken?.trim().orEmpty()
                    // A null or whitespace-only token counts as missing rather than as success.
                    if (idToken.isBlank()) {
                        GoogleSignInFailure(context.getString(R.string.user_auth_google_missing_id_token))
                    } else {
                        GoogleSignInSuccess(idToken)
                    }
                } catch (e: GoogleIdTokenParsingException) {
                    GoogleSignInFailure(
                        resolveErrorMessage(
                            R.string.user_auth_google_processing_failed,
                            context,
                            e.message
                        )
                    )
                }
            }

            Log.w("GoogleAuthCoordinator", "Unexpected Google credential type returned for button flow: ${credential.type}")
            return GoogleSignInFailure(context.getString(R.string.user_auth_google_processing_failed))
        }

        /**
         * Chooses the user-facing text in priority order: app-configuration tokens first, then
         * provider-availability tokens, then the raw trimmed message, and only for a null or blank
         * message the fallback resource.
         */
        fun resolveErrorMessage(fallbackResId: Int, context: Context, message: String?): String {
            val trimmed = message?.trim().orEmpty()
            // Matching is on a lowercased copy, so "DEVELOPER_ERROR: ..." matches
            // "developer_error", while the trimmed original keeps its case when returned.
            val lowered = trimmed.lowercase(Locale.ROOT)
            // Configuration problems of the app itself on the Google side
            val unsupportedApp = listOf(
                "unregistered_on_api_console",
                "developer console is not set up correctly",
                "not registered to use oauth2.0",
                "package name and sha-1 certificate fingerprint",
                "sha-1",
                "developer_error"
            ).any { token -> lowered.contains(token) }
            if (unsupportedApp) {
                return context.getString(R.string.user_auth_google_unsupported_app)
            }
            // Missing or broken credential provider on the device
            val providerUnavailable = listOf(
                "no provider dependencies found",
                "provider dependencies",
                "service_invalid",
                "google play services"
            ).any { token -> lowered.contains(token) }
            if (providerUnavailable) {
                return context.getString(R.string.user_auth_google_start_failed)
            }
            if (!trimmed.isBlank()) {
                return trimmed
            }
            return context.getString(fallbackResId)
        }

        /**
         * Null gives an empty string, so callers can compare statuses without null checks; for
         * example " Completed " becomes "completed".
         */
        fun normalizeLowerCase(value: String?): String {
            return value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        }

        /**
         * Returns "L3" to cap Widevine at that level, or null to leave the level unchanged; any
         * non-Widevine scheme always gets null.
         */
        fun resolveDrmSecurityLevel(uuid: UUID, mode: String): String? {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            if (uuid == C.WIDEVINE_UUID) {
                // Unrecognized modes fall back to "auto"; for example " Force_L3 " maps to
                // "force_l3", while "x" maps to "auto".
                val normalizedMode = when (mode.trim().lowercase(Locale.ROOT)) {
                    "force_l3" -> "force_l3"
                    "disabled" -> "disabled"
                    else -> "auto"
                }
                if (normalizedMode == "force_l3") {
                    return "L3"
                }
                if (normalizedMode != "disabled") {
                    // In automatic mode only this device model is limited to L3
                    if (manufacturer.equals("asus", ignoreCase = true) &&
                        model.equals("ASUS_X00TDA", ignoreCase = true)
                    ) {
                        return "L3"
                    }
                    // In auto mode every device other than the matched manufacturer and model pair
                    // gets null.
                    return null
                }
            }
            return null
        }

        /**
         * Terminal statuses drop the plan's cached order; any other status caches it, unless the
         * plan id or order id is blank, in which case the cache is cleared.
         */
        fun savePaymentOrder(preferenceManager: AppPreferences, planId: String, order: PaymentOrderData) {
            when (normalizeLowerCase(order.orderStatus)) {
                "completed", "expired", "failed", "cancelled" -> preferenceManager.clearPendingPaymentOrders(planId)
                else -> {
                    val orderId = order.orderId
                    val normalizedPlanId = planId.trim().takeIf { it.isNotEmpty() }
                    val normalizedOrderId = orderId?.trim()?.takeIf { it.isNotEmpty() }
                    if (normalizedPlanId != null && normalizedOrderId != null) {
                        // Stored as "<owner key>\u001f<order id>"
                        val ownerKey = preferenceManager.getPaymentOwnerKey()
                        // The value is the owner key, the unit separator and the order id;
                        // verifyPendingPayment splits on that separator and drops the entry when
                        // the owner key no longer matches.
                        preferenceManager.sharedPreferences.edit()
                            .putString(
                                AppPreferences.pendingPaymentOrderKey(normalizedPlanId),
                                ownerKey + "\u001f" + normalizedOrderId
                            )
                            .apply()
                        return
                    }
                    preferenceManager.clearPendingPaymentOrders(planId)
                }
            }
        }
    }

    /**
     * Creates a new order on the IO dispatcher, saves it before mapping so the cache matches the
     * returned status, and turns the order status into completed, failed or pending.
     */
    suspend fun handlePaymentStatus(
        appPreferences: AppPreferences,
        apiClient: ApiClientHolder,
        planId: String,
        userId: Int?,
        userEmail: String?
    ): PaymentFlowResult {
        return when (
            val paymentResult =
                withContext(Dispatchers.IO) { apiClient.createPayment(planId, userId, userEmail) }
        ) {
            is ApiSuccess -> {
                val order = paymentResult.data
                savePaymentOrder(appPreferences, planId, order)
                // Only the completed status and the three terminal failure statuses are named, so
                // an unknown status falls through to pending and its order stays cached.
                when (normalizeLowerCase(order.orderStatus)) {
                    "completed" -> PaymentCompleted(order)
                    "expired", "failed", "cancelled" -> PaymentFailed(
                        "Status pembayaran: ${order.orderStatus}. Buat order baru untuk lanjut."
                    )
                    // Any other status, including an unknown one, counts as pending.
                    else -> PaymentPending(order)
                }
            }
            is ApiFailure -> PaymentFailed(paymentResult.message)
        }
    }

    /**
     * Checks the server client id and nonce before touching Credential Manager, so a missing value
     * returns a failure without showing any sheet.
     */
    suspend fun startGoogleSignIn(context: Context, nonce: String): GoogleSignInResult {
        val serverClientId: String = "<GOOGLE_SERVER_CLIENT_ID>".trim()
        if (serverClientId.isEmpty()) {
            return GoogleSignInFailure(context.getString(R.string.user_auth_missing_client_id))
        }
        if (nonce.isBlank()) {
            return GoogleSignInFailure(context.getString(R.string.user_auth_google_nonce_missing))
        }

        val credentialManager: CredentialManager = CredentialManager.create(context)
        // The nonce is passed into the sign-in option so the returned ID token is bound to it.
        val googleIdOption: GetSignInWithGoogleOption = GetSignInWithGoogleOption.Builder(serverClientId).setNonce(nonce).build()
        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        // allowRecovery is true only on this first call, which caps the flow at one
        // clear-and-retry.
        return requestCredentialWithRetry(
            context = context,
            credentialManager = credentialManager,
            request = request,
            allowRecovery = true
        )
    }

    /**
     * Maps each Credential Manager exception to a failure message; some cases first try one
     * recovery through clearCredentialStateAndRetry, which calls back here with allowRecovery
     * false, so a retry cannot retry again.
     */
    suspend fun requestCredentialWithRetry(
        context: Context,
        credentialManager: CredentialManager,
        request: GetCredentialRequest,
        allowRecovery: Boolean
    ): GoogleSignInResult {
        // elapsedRealtime is monotonic, so the measured time to a cancellation is unaffected by
        // wall-clock changes.
        val startedAt = android.os.SystemClock.elapsedRealtime()
        return try {
            val response = credentialManager.getCredential(context, request)
            handleCredentialResponse(context, response)
        } catch (e: GetCredentialCancellationException) {
            val elapsedMs = android.os.SystemClock.elapsedRealtime() - startedAt
            Log.w(
                "GoogleAuthCoordinator",
                "Google credential request cancelled after ${elapsedMs}ms: ${e.errorMessage ?: e.message}",
                e
            )

            // A quick cancel without a message is treated as a dismissed sheet and retried once
            val shouldAutoRetry =
                allowRecovery &&
                    elapsedMs <= 1500L &&
                    e.errorMessage.isNullOrBlank()

            if (shouldAutoRetry) {
                val retryResult = clearCredentialStateAndRetry(
                    context = context,
                    credentialManager = credentialManager,
                    request = request,
                    reason = "auto-dismiss-cancel"
                )
                // A null retry result means clearing the credential state failed, so this branch's
                // own message is used instead.
                if (retryResult != null) {
                    return retryResult
                }
            }

            GoogleSignInFailure(context.getString(R.string.user_auth_google_cancelled))
        } catch (e: NoCredentialException) {
            Log.w("GoogleAuthCoordinator", "Google credential request found no eligible account: ${e.errorMessage ?: e.message}", e)
            // Unlike a cancellation, no eligible account is retried on any first attempt,
            // regardless of timing or message.
            if (allowRecovery) {
                val retryResult = clearCredentialStateAndRetry(
                    context = context,
                    credentialManager = credentialManager,
                    request = request,
                    reason = "no-credential"
                )
                if (retryResult != null) {
                    return retryResult
                }
            }
            GoogleSignInFailure(context.getString(R.string.user_auth_google_account_missing))
        } catch (e: GetCredentialException) {
            val message = e.errorMessage?.toString() ?: e.message
            Log.w("GoogleAuthCoordinator", "Google credential request failed: $message", e)
            // A missing message or one containing any listed token, in any case, triggers
            // recovery; for example "Activity is cancelled" matches.
            val shouldAttemptRecovery =
                allowRecovery &&
                    (
                        message.isNullOrBlank() ||
                            listOf(
                                "activity is cancelled",
                                "canceled",
                                "cancelled",
                                "interrupted",
                                "unknown",
                                "provider dependencies",
                                "google play services"
                            ).any { token ->
                                message.lowercase(Locale.ROOT).contains(token)
                            }
                        )
            if (shouldAttemptRecovery) {
                val retryResult = clearCredentialStateAndRetry(
                    context = context,
                    credentialManager = credentialManager,
                    request = request,
                    reason = "provider-state-failure"
                )
                if (retryResult != null) {
                    return retryResult
                }
            }
            // Without recovery, or when it fails, the message goes through resolveErrorMessage, so
            // configuration and provider errors get their own texts.
            GoogleSignInFailure(
                resolveErrorMessage(
                    R.string.user_auth_google_start_failed,
                    context,
                    message
                )
            )
        } catch (e: Exception) {
            Log.w("GoogleAuthCoordinator", "Google credential request crashed: ${e.message}", e)
            GoogleSignInFailure(
                resolveErrorMessage(
                    R.string.user_auth_google_processing_failed,
                    context,
                    e.message
                )
            )
        }
    }

    /**
     * Checks whether the plan has a usable cached order: it parses and validates the cached entry,
     * fetches the order detail on the IO dispatcher, and rejects orders for another plan or with a
     * different amount.
     */
    suspend fun verifyPendingPayment(
        appPreferences: AppPreferences,
        apiClient: ApiClientHolder,
        planId: String,
        expectedAmount: Int?
    ): PendingOrderCheck {
        val pendingCache: PendingPaymentOrderCacheData? = run {
            // A blank plan id, a missing entry or a malformed entry all give no cached order; a
            // malformed entry is also cleared.
            val normalizedPlanId = planId.trim().takeIf { it.isNotEmpty() } ?: return@run null
            val stored = appPreferences.sharedPreferences
                .getString(AppPreferences.pendingPaymentOrderKey(normalizedPlanId), null)
                ?: return@run null
            // limit = 2 keeps any later separator inside the order id part, and a blank part on
            // either side counts as malformed.
            val parts = stored.split("\u001f", limit = 2)
            if (parts.size != 2 || parts.any { it.isBlank() }) {
                appPreferences.clearPendingPaymentOrders(normalizedPlanId)
                return@run null
            }
            val cache = PendingPaymentOrderCacheData(parts[0], normalizedPlanId, parts[1])
            // An order saved for another owner is dropped
            if (parts[0] != appPreferences.getPaymentOwnerKey()) {
                appPreferences.clearPendingPaymentOrders(normalizedPlanId)
                return@run null
            }
            cache
        }
        if (pendingCache == null) {
            return PendingOrderNone
        }
        return when (
            val detailResult =
                withContext(Dispatchers.IO) {
                    apiClient.getPaymentOrderDetail(pendingCache.orderId)
                }
        ) {
            is ApiSuccess -> {
                val order = detailResult.data
                val orderPlanId = order.plan?.id?.trim().orEmpty()
                // A blank plan id in the detail skips this check; only a non-empty different id
                // clears the cache and reports an error.
                if (orderPlanId.isNotEmpty() && orderPlanId != planId) {
                    appPreferences.clearPendingPaymentOrders(planId)
                    return PendingOrderError("Pembayaran sebelumnya tidak cocok dengan paket yang dipilih.")
                }
                // A null or non-positive expected amount skips the amount check; a mismatch clears
                // the cache and reports no order, so a new one is created.
                if (expectedAmount != null && expectedAmount > 0 && order.amount != expectedAmount) {
                    appPreferences.clearPendingPaymentOrders(planId)
                    return PendingOrderNone
                }
                // Saving again keeps the cache in step with the server; a terminal status clears
                // it here as well.
                savePaymentOrder(appPreferences, planId, order)
                when (normalizeLowerCase(order.orderStatus)) {
                    "completed" -> PendingOrderCompleted(order)
                    "expired", "failed", "cancelled" -> PendingOrderNone
                    else -> PendingOrderActive(order)
                }
            }
            is ApiFailure -> {
                when (detailResult.code) {
                    // 400 and 404 are treated as the order no longer existing, so the cache is
                    // cleared; other failure codes keep it and report the error.
                    400, 404 -> {
                        appPreferences.clearPendingPaymentOrders(planId)
                        PendingOrderNone
                    }
                    else -> PendingOrderError(detailResult.message)
                }
            }
        }
    }

    /**
     * Reuses an active or completed cached order, passes its error through, and creates a new
     * order only when verifyPendingPayment reports none.
     */
    suspend fun processPaymentResult(
        appPreferences: AppPreferences,
        apiClient: ApiClientHolder,
        planId: String,
        expectedAmount: Int?,
        userId: Int?,
        userEmail: String?
    ): PaymentFlowResult {
        val pendingStatus = verifyPendingPayment(
            appPreferences = appPreferences,
            apiClient = apiClient,
            planId = planId,
            expectedAmount = expectedAmount
        )
        return when (pendingStatus) {
            is PendingOrderActive -> PaymentPending(pendingStatus.order)
            is PendingOrderCompleted -> PaymentCompleted(pendingStatus.order)
            is PendingOrderError -> PaymentFailed(pendingStatus.message)
            PendingOrderNone -> handlePaymentStatus(appPreferences, apiClient, planId, userId, userEmail)
        }
    }

    /**
     * Clears Credential Manager state and makes one more request with recovery disabled; it
     * returns null only when an exception escapes, mainly from clearing, so the caller can fall
     * back to its own message.
     */
    suspend fun clearCredentialStateAndRetry(
        context: Context,
        credentialManager: CredentialManager,
        request: GetCredentialRequest,
        reason: String
    ): GoogleSignInResult? {
        return try {
            Log.w(
                "GoogleAuthCoordinator",
                "Clearing credential state and retrying Google credential request once. reason=$reason"
            )
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
            requestCredentialWithRetry(
                context = context,
                credentialManager = credentialManager,
                request = request,
                allowRecovery = false
            )
        } catch (e: ClearCredentialException) {
            Log.w("GoogleAuthCoordinator", "Failed to clear Google credential state before retry: ${e.errorMessage ?: e.message}", e)
            null
        } catch (e: Exception) {
            Log.w("GoogleAuthCoordinator", "Unexpected error while clearing Google credential state before retry: ${e.message}", e)
            null
        }
    }

    /**
     * Returns null on success, otherwise the exception's message or, when that is null, the
     * sign-out-failed string.
     */
    suspend fun signOutGoogle(context: Context): String? {
        return try {
            val credentialManager = CredentialManager.create(context)
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
            null
        } catch (e: ClearCredentialException) {
            e.errorMessage?.toString()
                ?: context.getString(R.string.user_auth_google_sign_out_failed)
        } catch (e: Exception) {
            e.message
                ?: context.getString(R.string.user_auth_google_sign_out_failed)
        }
    }

    /**
     * Orders a plan: an order still pending for it is reused, otherwise a new one is created with
     * the custom amount (if any) and the payment method.
     */
    suspend fun createOrder(
        appPreferences: AppPreferences,
        apiClient: ApiClientHolder,
        planId: String,
        expectedAmount: Int?,
        amount: Int?,
        paymentMethod: String?
    ): PaymentFlowResult = processPaymentResult(appPreferences, apiClient, planId, expectedAmount, amount, paymentMethod)

    /** The Google id token for a sign-in bound to nonce (startGoogleSignIn). */
    suspend fun requestIdToken(context: Context, nonce: String): GoogleSignInResult = startGoogleSignIn(context, nonce)
}
