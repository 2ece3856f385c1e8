/*
 * Runs the background work behind several screens and a worker: category and model loading,
 * feedback submission, Google sign-in and device linking, paged video lists, player detail
 * loading, and premium payment orders with their expiry countdown. Each function takes the
 * activity, view model or repository it serves. Network calls go either to a task block run
 * through withContext on Dispatchers.IO or to repository.execute. The outcome is written straight
 * back into the owner's fields, LiveData and view bindings. The functions that set views or
 * LiveData values must run on the main thread, because they assign to them directly.
 */
package app.ui.coroutines

import android.app.Activity
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.r_2
import androidx.work.CoroutineWorker
import app.auth.AppHelpers
import app.auth.AuthCoordinator
import app.auth.CompletedPayment
import app.auth.DeviceIdentity
import app.auth.Failure
import app.auth.FeedbackTask
import app.auth.PaymentError
import app.auth.PendingPayment
import app.auth.Success
import app.auth.UserAuthTokenManager
import app.bridge.DelegateWrapper
import app.download.PlaybackException as ApiException
import app.download.AuthCallTask
import app.download.AuthFailure
import app.download.AuthRequestTask
import app.download.AuthSuccess
import app.download.BackgroundTask
import app.download.BootstrapErrorKind
import app.download.BootstrapResult
import app.download.BootstrapStage
import app.download.DetailCache
import app.download.Failure as DownloadFailure
import app.download.PageLoadTask
import app.download.PremiumAccessException
import app.download.RawBootstrapResponse
import app.download.RawRequestTask
import app.download.ServerRepository
import app.download.Success as DownloadSuccess
import app.feedback.FeedbackCategory
import app.player.QualityOption
import app.premium.listeners.PaymentState
import app.tv.ui.StreamingViewModel
import androidx.work.ForegroundInfo
import androidx.work.impl.utils.futures.SettableFuture
import app.auth.AuthEnvironment
import app.auth.PaymentCompleted
import app.download.FeedbackSubmitResult
import app.download.execute
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.R
import com.lordedex.app.data.model.AuthDeviceLinkStartResponseData
import com.lordedex.app.data.model.BaseResponse
import com.lordedex.app.data.model.Category
import com.lordedex.app.data.model.FeedbackRequest
import com.lordedex.app.data.model.GoogleAccountLoginRequest
import com.lordedex.app.data.model.PaymentPlanData
import com.lordedex.app.data.model.Video
import com.lordedex.app.data.model.toCurrentUser
import com.google.gson.reflect.TypeToken
import com.lordedex.app.ui.feedback.FeedbackActivity
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.player.PlayerActivity
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; every value it reads or changes belongs to the activity, view model,
 * repository or worker passed in.
 */
internal object ActivityCoroutine {

    /**
     * Suspends until the worker builds its ForegroundInfo and then completes the future with it;
     * if getForegroundInfo throws, this function never sets the future.
     */
    suspend fun completeForegroundInfo(future: SettableFuture<ForegroundInfo>, worker: CoroutineWorker) {
        future.set(worker.getForegroundInfo())
    }

    /**
     * Returns the categories for one model id, or an empty list on a non-200 code or any
     * exception, so callers get an empty list both when nothing exists and when the request
     * failed.
     */
    suspend fun fetchCategories(repository: ServerRepository, modelId: String): List<Category> {
        try {
            val response = repository.api.getCategories(modelId)
            // A non-200 code in the response body is passed to throwHttpError, and whatever that
            // throws is handled by the catch below like any other failure.
            if (response.code != 200) {
                ServerRepository.throwHttpError(response, modelId)
            }
            // A null data object or null categories list also gives an empty list.
            return response.data?.categories ?: emptyList()
        } catch (e: Exception) {
            // This runs before the failure is recorded or logged; if it throws, the function ends
            // without recording anything and without returning the empty list.
            repository.rethrowIfCancelled(e)
            repository.recordFailure(modelId, e)
            Log.e("ServerRepository", "getCategories failed for modelId=$modelId", e)
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * Builds a BootstrapResult for the MODELS stage. Success carries the elapsed time and the
     * parsed list. The failure cases are: the raw request failed, the body is not JSON, the body
     * reports a non-200 code, the list is empty, or parsing threw.
     */
    suspend fun fetchModelsBootstrap(repository: ServerRepository): BootstrapResult {
        // The raw request runs on the IO dispatcher, and its result is either a Failure or a
        // Success that wraps a RawBootstrapResponse.
        val result = withContext(
            Dispatchers.IO,
            RawRequestTask(repository, listOf("api", "modelles", "models"), emptyMap(), BootstrapStage.MODELS, null)
        )
        // A Failure returns at once, unchanged, so the checks below only ever see a successful raw
        // response.
        val raw = when (result) {
            is DownloadFailure -> return result
            is DownloadSuccess -> result.value as RawBootstrapResponse
        }
        // Both the content type and the body are checked before Gson runs, so that an HTML or
        // plain-text reply becomes a typed non-JSON failure and does not show up as a parse
        // exception.
        if (!repository.isJsonResponse(raw.contentType, raw.body)) {
            return repository.nonJsonFailure(BootstrapStage.MODELS, raw)
        }
        try {
            // An anonymous TypeToken keeps the full generic type, so Gson parses the data field as
            // a list of StreamingModel.
            val type = object : TypeToken<BaseResponse<List<StreamingModel>>>() {}.type
            val response: BaseResponse<List<Any>> = repository.gson.fromJson(raw.body, type)
            // The code in the JSON body is checked here, apart from any transport status, and a
            // non-200 value becomes an HTTP_ERROR failure that carries that code and message.
            if (response.code != 200) {
                return repository.failure(
                    BootstrapStage.MODELS,
                    BootstrapErrorKind.HTTP_ERROR,
                    raw.elapsedMs,
                    response.code,
                    response.message
                )
            }
            val models = response.data ?: emptyList()
            // A 200 reply with a null or empty list is still a failure, of kind EMPTY_DATA.
            if (models.isEmpty()) {
                return repository.failure(
                    BootstrapStage.MODELS,
                    BootstrapErrorKind.EMPTY_DATA,
                    raw.elapsedMs,
                    response.code,
                    response.message
                )
            }
            return DownloadSuccess(raw.elapsedMs, models)
        } catch (e: Exception) {
            // Any parse or mapping exception becomes a failure that carries the elapsed time, once
            // rethrowIfCancelled has had the first look at it.
            repository.rethrowIfCancelled(e)
            return DownloadFailure(repository.exceptionFailure(BootstrapStage.MODELS, e, raw.elapsedMs))
        }
    }

    /**
     * Gathers the device and app details, sends one feedback request off the main thread, and then
     * either closes the screen with RESULT_OK or keeps it open and shows the error.
     */
    suspend fun submitFeedback(activity: FeedbackActivity, category: FeedbackCategory, message: String) {
        val repository = activity.feedbackRepository
        val preferenceManager = activity.preferenceManager
        // Optional extra: a blank or whitespace-only value becomes null, so no empty screen name
        // is sent.
        val screen = activity.intent.getStringExtra("extra_current_screen")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val appVersion = activity.appVersionName()
        val timeZone = AuthCoordinator.currentTimeZone()
        // Client info supplies the version code, checksums, device fields, display mode, source id
        // and instance id, which are copied into the request in constructor order.
        val info = AuthCoordinator.buildClientInfo(activity, preferenceManager, activity.getSourceId())
        val request = FeedbackRequest(
            category.key, message, appVersion, info.appVersionCode, info.apkSha256, info.signerSha256,
            info.androidVersion, info.androidApiLevel, info.deviceBrand, info.deviceModel, info.displayMode,
            screen, info.sourceId, info.appInstanceId, AuthCoordinator.currentIsoTimestamp()
        )
        val result = withContext(Dispatchers.IO, FeedbackTask(repository, request, null, 5))
        // Loading is turned off before the branch, so the spinner stops for both outcomes.
        activity.setLoading(false)
        if (result.success) {
            Toast.makeText(activity, activity.getString(R.string.feedback_submit_success), Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } else {
            // On failure the activity stays open and the message appears twice, in the inline
            // status text and in a toast, so the user can retry.
            activity.binding.tvStatus.text = result.message
            activity.binding.tvStatus.isVisible = true
            Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs the device-code call for a TV link through the auth repository; the result of execute
     * is not used here.
     */
    suspend fun confirmDeviceLink(
        activity: LaunchActivity,
        link: AuthDeviceLinkStartResponseData,
        identity: AuthEnvironment
    ) {
        val authRepository = activity.authRepository
        authRepository.execute(AuthCallTask(authRepository, link.deviceCode, identity.appInstanceId, null, 1))
    }

    /**
     * Sign-in runs in order: fetch the Google client id, get an ID token for it, send the login
     * request, save the token, and then hand the user to the activity. Each failed step shows its
     * message and stops.
     */
    suspend fun signInWithGoogle(activity: LaunchActivity) {
        try {
            val identity = UserAuthTokenManager.deviceIdentity()
            // The identity read above is used for both the client-id lookup and the login request,
            // so both carry the same device fields.
            val clientId = when (val config = activity.fetchGoogleClientId(identity)) {
                is AuthFailure -> {
                    activity.showAuthError(config.message)
                    return
                }
                is AuthSuccess -> config.value
            }
            activity.binding.statusText.text = activity.getString(R.string.launch_status_opening_google_auth)

            // Status text is updated before each long step so the user can see which stage is
            // running.
            val idToken = when (val signIn = AuthCoordinator.googleSignIn.requestIdToken(activity, clientId)) {
                is Failure -> {
                    activity.showAuthError(signIn.message)
                    return
                }
                is Success -> signIn.idToken
            }
            activity.binding.statusText.text = activity.getString(R.string.launch_status_linking_account)

            val authRepository = activity.authRepository
            val request = GoogleAccountLoginRequest(
                idToken, clientId, identity.appInstanceId, identity.deviceId, identity.deviceName,
                identity.deviceModel, identity.manufacturer, identity.osVersion, identity.appVersion,
                identity.platform, identity.locale, null
            )
            // The login call goes through repository.execute; both outcomes clear
            // pendingDeviceLink, so a device link started earlier does not outlive this attempt.
            when (val login = authRepository.execute(AuthRequestTask(authRepository, request, null, 3))) {
                is AuthSuccess -> {
                    activity.pendingDeviceLink = null
                    val loginResponse = login.value
                    val currentUser = loginResponse.toCurrentUser()
                    // A successful call is not enough: the mapped user must be authenticated and
                    // tokenInfo must be present, otherwise the generic auth failure message is
                    // shown.
                    if (currentUser.isAuthenticated && loginResponse.tokenInfo != null) {
                        val tokenInfo = loginResponse.tokenInfo
                        if (tokenInfo != null) {
                            UserAuthTokenManager.saveToken(
                                tokenInfo,
                                identity.appInstanceId,
                                identity.deviceId,
                                loginResponse.user?.id,
                                loginResponse.user?.email
                            )
                        }
                        // Called only after the token has been saved, so code that runs on
                        // authentication can read the stored token.
                        activity.onAuthenticated(currentUser)
                    } else {
                        activity.showAuthError(activity.getString(R.string.user_auth_failure_message))
                    }
                }
                is AuthFailure -> {
                    activity.pendingDeviceLink = null
                    activity.showAuthError(login.message)
                }
            }
        } finally {
            // Runs on every exit, including the early returns, exceptions and cancellation, so a
            // new sign-in can start afterwards.
            activity.isGoogleSignInRunning = false
        }
    }

    /**
     * Fetches viewModel.currentPage for the current model and category, drops entries already in
     * the list, and appends the rest. Each failure path, and the all-duplicates path, steps
     * currentPage back by one, but an empty page does not.
     */
    suspend fun loadNextPage(scope: CoroutineScope, viewModel: StreamingViewModel) {
        try {
            val page = withContext(
                Dispatchers.IO,
                PageLoadTask(
                    viewModel.repository,
                    viewModel.currentModelId,
                    viewModel.currentCategoryId,
                    viewModel.currentPage,
                    null
                )
            )
            // If the scope was cancelled while the request ran, nothing is changed; the finally
            // block still clears the loading flags.
            if (!scope.isActive) return
            // An empty page marks the end of the list without moving currentPage back.
            if (page.isEmpty()) {
                viewModel.isLastPage = true
                return
            }
            val currentItems = viewModel.items.value ?: emptyList()
            // Both processing steps run on Dispatchers.Default, so list work stays off the main
            // thread.
            val freshItems = withContext(Dispatchers.Default, r_2(page, viewModel, null, 5) as suspend CoroutineScope.() -> List<Video>)
            // Removes entries already shown; the flag tells whether anything new is left
            val (addedItems, hasNewItems) = withContext(Dispatchers.Default, r_2(currentItems, freshItems, null, 4) as suspend CoroutineScope.() -> Pair<List<Video>, Boolean>)
            // A page made only of items already shown counts as the end. Example: page 4 returns
            // only known items, so isLastPage becomes true and currentPage goes back to 3.
            if (!hasNewItems) {
                viewModel.isLastPage = true
                viewModel.currentPage--
                Log.d("MainViewModel", "Pagination reached end (All items were duplicates)")
                return
            }
            // New items go after the existing ones, so the order already on screen is kept.
            val combinedItems = currentItems + addedItems
            viewModel.items.value = combinedItems
            // The cache key joins model and category ids, for example "m1" and "7" give "m1_7";
            // the list and the page number are stored under the same key so they can be restored
            // together.
            val key = viewModel.currentModelId + "_" + viewModel.currentCategoryId
            viewModel.itemsCache[key] = combinedItems
            viewModel.pageCache[key] = viewModel.currentPage
        } catch (e: PremiumAccessException) {
            viewModel.handlePremiumAccess(e, viewModel.currentModelId, viewModel.currentCategoryName)
            viewModel.currentPage--
        } catch (e: ApiException) {
            val message = viewModel.errorMessageFor(e, viewModel.currentCategoryName)
            viewModel.loadMoreFailed.value = true
            viewModel.errorMessage.value = message
            viewModel.currentPage--
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it is not reported as a failed page; kotlinx
            // CancellationException is this same Java class.
            if (e is CancellationException) throw e
            e.printStackTrace()
            viewModel.loadMoreFailed.value = true
            viewModel.errorMessage.value = "Gagal memuat halaman berikutnya. Coba lagi."
            viewModel.currentPage--
        } finally {
            // Reached on every exit, including the early returns, so another page request is
            // allowed afterwards.
            viewModel.isFetchingPage = false
            viewModel.isLoadingMore.value = false
        }
    }

    /**
     * Loads fresh detail off the main thread and falls back to cached detail where it can.
     * hasCachedDetail says whether a cached copy exists, and playback already started means the
     * cache is not reapplied.
     */
    suspend fun loadDetail(activity: PlayerActivity, id: String, hasCachedDetail: BooleanRef) {
        try {
            val modelId = activity.modelId.lowercase(Locale.ROOT)
            Log.d("PlayerLoadOrder", "detail:start modelId=$modelId id=$id")
            val repository = activity.repository
            val detail = withContext(Dispatchers.IO, BackgroundTask(repository, modelId, id, null))
            // Fresh detail always wins: it is applied and stored in DetailCache under the same id.
            if (detail != null) {
                activity.showContent()
                activity.applyLoadedDetail(detail, true)
                DetailCache.put(id, detail)
            } else if (!hasCachedDetail.element) {
                activity.showContent()
                activity.showError("Gagal memuat detail drama.")
            } else if (!activity.isPlaybackStarted) {
                activity.continueWithCachedDetail()
            }
        } catch (e: PremiumAccessException) {
            activity.showContent()
            // For a premium error the cache is used only when the screen is not premium-locked; a
            // locked screen shows the premium message even if cached detail exists.
            if (hasCachedDetail.element && !activity.isPremiumLocked) {
                if (!activity.isPlaybackStarted) {
                    activity.continueWithCachedDetail()
                }
            } else {
                activity.showError(PlayerActivity.premiumMessageFor(e))
            }
        } catch (e: ApiException) {
            activity.showContent()
            if (!hasCachedDetail.element) {
                activity.showError(activity.errorMessageFor(e))
            } else if (!activity.isPlaybackStarted) {
                activity.continueWithCachedDetail()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.showContent()
            if (!hasCachedDetail.element) {
                activity.showError("Gagal memuat detail drama. Periksa koneksi internet.")
            } else if (!activity.isPlaybackStarted) {
                activity.continueWithCachedDetail()
            }
        } finally {
            // The completion log runs after every branch, including a thrown exception, so each
            // start line has a matching end line.
            Log.d("PlayerLoadOrder", "detail:complete modelId=${activity.modelId.lowercase(Locale.ROOT)} id=$id")
        }
    }

    /**
     * Plays the id at the "Auto" quality label with no subtitles, then records a history entry
     * whose title falls back to "Video" when none is given.
     */
    suspend fun playLegacyVideo(activity: PlayerActivity, id: String, title: String?) {
        val option = QualityOption("Auto")
        activity.playSource(id, option.label, subtitleUrl = null)
        activity.historyStore.add(
            Video(
                id, title ?: "Video", "", id, "", 0L, "Legacy", "",
                episodeCount = 1,
                lastPosition = 0L,
                source = activity.sourceName
            )
        )
    }

    /**
     * Waits one second, fades the view out over 300 ms, then hides it and sets its alpha back to 1
     * so it is fully opaque the next time it is shown.
     */
    suspend fun fadeOutAfterDelay(view: TextView, ref: ObjectRef<*>, counter: IntRef) {
        delay(1000L)
        view.animate()
            .alpha(0.0f)
            .setDuration(300L)
            .withEndAction { view.visibility = android.view.View.GONE; view.alpha = 1.0f }
            .start()
    }

    /**
     * Creates a payment order for the plan and turns the result into one of three views: an error
     * panel, a pending panel with QR code, amounts, countdown and polling, or the success route.
     */
    suspend fun orderPlan(activity: PremiumPackagesActivity, plan: PaymentPlanData, customAmount: Int?) {
        with(activity) {
            // Method choice falls back from the user's selection, to the first listed method, to
            // "qris".
            val selectedMethod = selectedPaymentMethod ?: paymentMethods.firstOrNull() ?: "qris"
            val paymentResult = AuthCoordinator.payments.createOrder(
                preferenceManager,
                paymentClient,
                plan.id,
                customAmount,
                if (plan.amountMode == "custom") customAmount else null,
                selectedMethod
            )

            when (paymentResult) {
                is PaymentError -> {
                    // On error the active plan and QR string are cleared, and every detail row is
                    // hidden so that only the title and the error message remain.
                    activePaymentPlanId = null
                    paymentQrisString = null
                    paymentState = PaymentState.ERROR
                    renderPaymentView()
                    binding.paymentSection.isVisible = true
                    binding.planPickerSection.isVisible = false
                    binding.qrImageView.isVisible = false
                    binding.qrisHint.isVisible = false
                    binding.paymentNumberRow.isVisible = false
                    binding.paymentTotalRow.isVisible = false
                    binding.paymentExpiresRow.isVisible = false
                    binding.paymentCountdown.isVisible = false
                    binding.paymentCancelButton.isVisible = false
                    binding.paymentTitleTextView.text = getString(R.string.payment_support_error_title)
                    binding.paymentMessageTextView.text = paymentResult.message
                    binding.paymentProgressLabel.text = paymentResult.message
                }
                is PendingPayment -> {
                    // The plan id is recorded as active before the views are filled in for a
                    // pending order.
                    activePaymentPlanId = plan.id
                    val pendingOrder = paymentResult.order
                    paymentState = PaymentState.PENDING
                    // Save custom amount if applicable
                    if (plan.amountMode == "custom") {
                        // For custom-amount plans the order's amount is stored under the plan id
                        // only when it is above zero, so a zero or missing amount keeps any
                        // earlier value.
                        pendingOrder.amount?.takeIf { it.toInt() > 0 }?.let { amount ->
                            customAmounts[plan.id] = amount.toInt()
                        }
                    }
                    binding.paymentSection.isVisible = true
                    binding.planPickerSection.isVisible = false
                    // A null method becomes "", and lowercasing lets "QRIS" match too.
                    val paymentMethod = (pendingOrder.paymentMethod ?: "").lowercase(Locale.ROOT)
                    // A QR string exists only for the qris method, taken from qrisString or else
                    // paymentNumber; a blank value becomes null, which hides the QR image and
                    // hint.
                    val qrisStr = (if (paymentMethod == "qris") pendingOrder.qrisString ?: pendingOrder.paymentNumber else null)
                        ?.takeIf { it.isNotBlank() }
                    paymentQrisString = qrisStr
                    binding.paymentTitleTextView.text = getString(R.string.payment_support_title, plan.name)
                    binding.paymentMessageTextView.text = getString(R.string.payment_support_message)

                    // QR Image — immediate size for instant display
                    if (qrisStr != null) {
                        binding.qrImageView.isVisible = true
                        // The bitmap is built right away at size 720 from the QR string.
                        binding.qrImageView.setImageBitmap(AppHelpers.createQrBitmap(720, qrisStr))
                        binding.qrisHint.isVisible = true
                        binding.qrisHint.text = getString(
                            if (isTvMode()) R.string.premium_packages_payment_qr_hint_tv
                            else R.string.premium_packages_payment_qr_hint
                        )
                    } else {
                        binding.qrImageView.isVisible = false
                        binding.qrisHint.isVisible = false
                    }

                    // Payment Number Row
                    val paymentNum = pendingOrder.paymentNumber?.takeIf { it.isNotBlank() }
                    // The number row is shown only for a non-blank payment number; its label is
                    // set either way.
                    binding.paymentNumberRow.isVisible = paymentNum != null
                    binding.numberLabelTextView.text = getString(R.string.premium_packages_payment_number)
                    binding.paymentNumberTextView.text = paymentNum.orEmpty()

                    // Total Payment Row
                    val totalAmt = pendingOrder.totalPayment ?: pendingOrder.amount
                    binding.paymentTotalRow.isVisible = totalAmt != null
                    binding.totalLabelTextView.text = getString(R.string.premium_packages_payment_total)
                    binding.paymentTotalTextView.text = totalAmt?.let { formatAmount(it.toInt()) }.orEmpty()

                    // Expires Row
                    val expiresAtMillis = AppHelpers.parseTimestamp(pendingOrder.expiredAt)
                    binding.paymentExpiresRow.isVisible = expiresAtMillis != null
                    binding.expiresLabelTextView.text = getString(R.string.premium_packages_payment_expires)
                    binding.paymentExpiresTextView.text = expiresAtMillis?.let { formatTimestamp(it) }.orEmpty()

                    renderPaymentView()

                    // Countdown Timer
                    if (expiresAtMillis != null && expiresAtMillis > 0L) {
                        binding.paymentCountdown.isVisible = true
                        countdownJob = lifecycleScope.launch {
                            runPaymentCountdown(this, activity, expiresAtMillis)
                        }
                    } else {
                        binding.paymentCountdown.isVisible = false
                        binding.paymentCountdown.text = ""
                    }

                    // Status Text
                    if (expiresAtMillis != null && expiresAtMillis <= System.currentTimeMillis()) {
                        showExpiredPaymentState()
                    } else {
                        binding.paymentProgressLabel.text = getString(R.string.premium_packages_payment_pending)
                    }

                    // Cancel Button
                    binding.paymentCancelButton.isVisible = false
                    if (isTvMode()) {
                        focusPaymentPanel()
                    }

                    // Launch Payment Polling
                    val orderId = pendingOrder.orderId
                    // Any earlier poll is cancelled before the new one starts, so only the latest
                    // order is polled.
                    paymentPollJob?.cancel()
                    paymentPollJob = lifecycleScope.launch(block = BackgroundTask(activity, orderId, plan, null))
                }
                is PaymentCompleted -> {
                    // A completed order goes straight to the success state without showing the
                    // payment panel here.
                    routeToSuccessState(plan, paymentResult.order)
                }
            }
        }
    }

    /**
     * Updates the countdown text once a second until the expiry passes or the scope stops being
     * active. After expiry it calls showExpiredPaymentState, shows the overdue text once, and
     * exits the loop.
     */
    suspend fun runPaymentCountdown(scope: CoroutineScope, activity: PremiumPackagesActivity, expiresAtMillis: Long) {
        while (scope.isActive) {
            val remaining = expiresAtMillis - System.currentTimeMillis()
            val countdownView = activity.binding.paymentCountdown
            val text = if (remaining > 0L) {
                // Round up to whole seconds
                val totalSeconds = (remaining.coerceAtLeast(0L) + 999L) / 1000L
                val days = totalSeconds / 86400L
                val hours = totalSeconds % 86400L / 3600L
                val minutes = totalSeconds % 3600L / 60L
                val seconds = totalSeconds % 60L
                // Shows at most the two largest units, leaving out the smaller unit when it is
                // zero. Example: 86,400 s is 1 day and 0 hours, so the label is "1 hari".
                val label = when {
                    days > 0L && hours > 0L -> "$days hari $hours jam"
                    days > 0L -> "$days hari"
                    hours > 0L && minutes > 0L -> "$hours jam $minutes menit"
                    hours > 0L -> "$hours jam"
                    minutes > 0L && seconds > 0L -> "$minutes menit $seconds detik"
                    minutes > 0L -> "$minutes menit"
                    else -> "$seconds detik"
                }
                activity.getString(R.string.payment_expiry_countdown, label)
            } else {
                // The expired state is applied before the overdue text is returned, and the loop
                // then ends through the check below.
                activity.showExpiredPaymentState()
                activity.getString(R.string.payment_expiry_overdue_pending_verification)
            }
            countdownView.text = text
            // The check comes after the text is set, so the final overdue text is displayed before
            // the loop stops.
            if (remaining <= 0L) break
            delay(1000L)
        }
    }

    /** The sign-in steps of the launch screen as blocks: kind 5 is the Google sign-in. */
    operator fun invoke(activity: LaunchActivity, continuation: Any?, kind: Int): suspend CoroutineScope.() -> Unit =
        { signInWithGoogle(activity) }

    /** Kind 4: cancels the pairing of a TV link dialog that closed unlinked. */
    operator fun invoke(
        activity: LaunchActivity,
        link: AuthDeviceLinkStartResponseData,
        identity: AuthEnvironment,
        continuation: Any?,
        kind: Int
    ): suspend CoroutineScope.() -> Unit = { confirmDeviceLink(activity, link, identity) }
}

// The names this file reads the shared types by
private val RawBootstrapResponse.elapsedMs: Long
    get() = durationMs

/**
 * Exposes isSuccess under the name that submitFeedback reads.
 */
private val FeedbackSubmitResult.success: Boolean
    get() = isSuccess

/**
 * Lets playLegacyVideo record history through add, which forwards to addToHistory.
 */
private fun app.download.HistoryStore.add(video: Video) = addToHistory(video)
