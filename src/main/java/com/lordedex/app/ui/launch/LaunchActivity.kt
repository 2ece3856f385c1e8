/*
 * Runs the startup screen. It checks the installed signing certificate, then checks for
 * interceptor apps, an active VPN or an active proxy, then shows a ticking progress bar while
 * coroutines load the update config, identity and a home snapshot, and finally opens onboarding,
 * the TV main screen or the phone main screen. Shared flags (navigated, configLoaded,
 * deferNavigation, protectionBlocked, securityBlocked, skipModelRefresh) gate
 * navigateToNextScreen, which is called from several paths and only proceeds when every gate is
 * clear. One layout is reused for the loading, error, block and sign-in states by rewriting its
 * texts and switching between the progress views and the action buttons. Google sign-in nonces are
 * prefetched in the background and kept with a freshness margin, so a sign-in tap can reuse them.
 */
package com.lordedex.app.ui.launch

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.lordedex.app.R
import app.auth.AppForegroundObserver
import app.auth.AppHelpers
import com.lordedex.app.auth.ClientInfo
import app.auth.CrashReporter
import app.auth.DeviceIdentity
import app.auth.DialogActionClickListener
import app.auth.ParsedDeviceLinkPayload
import app.auth.DonationDialogs
import app.auth.ProtectionKind
import app.auth2.SessionTask
import app.auth.UpdatePromptClickListener
import app.auth.UserAuthTokenManager
import com.lordedex.app.auth2.CrashPromptClickListener
import com.lordedex.app.auth2.IdentityTokenTask
import app.auth2.LaunchBootstrapTask
import app.auth2.LaunchClickListener
import app.auth2.PrefetchedGoogleNonce
import app.binding.ActivityLaunchBinding
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.data.model.AuthCurrentUserData
import com.lordedex.app.data.model.AuthNonceRequest
import com.lordedex.app.data.model.AuthNonceResponseData
import com.lordedex.app.data.model.Category
import com.lordedex.app.data.model.VideoItem
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.data.model.isActive
import com.lordedex.app.data.model.toVideo
import app.download.AuthFailure
import app.download.AuthResult
import app.download.AuthSuccess
import app.download.BootstrapDiagnostic
import app.download.BootstrapErrorKind as BootstrapDiagnosticKind
import app.download.Failure
import app.download.PlayerDownloadCoroutine
import app.download.ServerApiRepository
import app.download.requestAuthNonce
import app.download.ServerRepository
import app.download.StartupHomeSnapshot
import app.download.Success
import app.playback.AppPreferences
import com.lordedex.app.startup.StartupCache
import app.ui.listeners.AnimationUpdateListener
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.OnboardingActivity
import com.lordedex.app.ui.main.TvMainActivity
import util.Helpers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

class LaunchActivity : AppCompatActivity() {

    val repository = ServerRepository()
    val authRepository = ServerApiRepository()
    val helpers = Helpers
    lateinit var preferenceManager: AppPreferences

    lateinit var binding: ActivityLaunchBinding
    /**
     * Set true just before the next activity starts; the ticker, navigation, identity loading and
     * resume paths all check it, so the screen is left at most once.
     */
    var navigated = false

    val handler = Handler(Looper.getMainLooper())
    /**
     * The last value passed to updateProgress. Most callers raise it with maxOf or coerceAtLeast,
     * so the bar does not move back during one launch, and the final animation starts from it.
     */
    var progressPercent = 8
    var progressAnimator: ValueAnimator? = null
    var loadingJob: Job? = null
    var backgroundJob: Job? = null
    /**
     * Created in startLaunchSequence only while it is null and configLoaded is false, so later
     * restarts of the sequence reuse the same check; onDestroy cancels it.
     */
    var updateConfigJob: Deferred<*>? = null
    var warmupJob: Job? = null
    /**
     * Nonce state shared by resetAuthState, awaitPrefetchedNonce and obtainGoogleNonce. Those that
     * clear nonceJob first compare it with the job they read, so a newer prefetch assigned in the
     * meantime is kept.
     */
    var cachedNonce: PrefetchedGoogleNonce? = null
    var nonceJob: Deferred<PrefetchedGoogleNonce?>? = null
    var infoDialog: Dialog? = null
    var updateDialog: Dialog? = null
    var updateInfo: AppUpdateInfo? = null
    /**
     * Epoch millis of the last background nonce prefetch. resetAuthState allows a new one only
     * 300,000 ms after it; the starting 0 lets the first prefetch through.
     */
    var lastNonceRequestTime: Long = 0

    /**
     * Navigation waits until configLoaded is true. deferNavigation is set while the crash prompt
     * is open, and navigationDeferred records that completeLaunchProgress arrived during that
     * time. A null skipModelRefresh means the launch has not finished; otherwise its value becomes
     * the next activity's extra.
     */
    var configLoaded = false
    var updateDialogDismissed = false
    var deferNavigation = false
    var navigationDeferred = false
    var skipModelRefresh: Boolean? = null
    var crashPromptShown = false
    var authPending = false

    /**
     * Tell which block screen is up. onResume reruns startLaunchSequence while either flag is set,
     * so coming back from system Settings repeats the checks.
     */
    var protectionBlocked = false
    var securityBlocked = false

    companion object {
        /** Referenced by the launch screen's Java listeners; it has no other meaning. */
        const val STABLE = 0


        /**
         * Read only through isBlank checks in resetAuthState. They choose the missing-client-id
         * footer and decide whether nonces are prefetched on mobile.
         */
        private const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

        /**
         * A missing server message is logged as an empty, sanitized string; nothing is shown to
         * the user.
         */
        @JvmStatic
        fun logNonBlockingDiagnostic(diagnostic: BootstrapDiagnostic) {
            Log.w(
                "LaunchActivity",
                "Non-blocking bootstrap diagnostic code=${diagnostic.code()} durationMs=${diagnostic.durationMs} message=${sanitizeMessage(diagnostic.serverMessage ?: "")}"
            )
        }

        /**
         * Tries four ISO-8601 patterns in order and returns the epoch millis of the first that
         * parses. The two patterns with a literal Z are read in UTC, and the other two take the
         * zone from the XXX offset. A value ending in +07:00 with no fraction fails the first
         * three patterns and matches the fourth. Null, blank or unmatched input gives null.
         */
        @JvmStatic
        fun parseServerTimestamp(value: String?): Long? {
            val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to TimeZone.getTimeZone("UTC"),
                "yyyy-MM-dd'T'HH:mm:ss'Z'" to TimeZone.getTimeZone("UTC"),
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" to null,
                "yyyy-MM-dd'T'HH:mm:ssXXX" to null
            )
            for ((pattern, timeZone) in formats) {
                val date = runCatching {
                    // A new SimpleDateFormat is built for each attempt because the time zone
                    // differs per pattern. runCatching turns a ParseException into null, so the
                    // loop moves on to the next pattern.
                    val format: DateFormat = SimpleDateFormat(pattern, Locale.US)
                    if (timeZone != null) {
                        format.timeZone = timeZone
                    }
                    format.parse(trimmed)
                }.getOrNull()
                if (date != null) {
                    return date.time
                }
            }
            return null
        }

        // Hides backend hosts, URLs and IP addresses from messages shown to the user.
        @JvmStatic
        fun sanitizeMessage(message: String): String {
            var sanitized = message.trim()
            if (sanitized.isEmpty()) {
                return sanitized
            }
            // Connection and DNS failures replace the whole text with a fixed message before the
            // pattern pass, so none of the original host detail remains.
            if (sanitized.contains("Failed to connect to", ignoreCase = true)) {
                sanitized = "Koneksi ke server belum berhasil."
            } else if (sanitized.contains("Unable to resolve host", ignoreCase = true)) {
                sanitized = "Domain server belum bisa dijangkau."
            }
            // Order matters. Whole URLs become [backend] first, then dotted names ending in two or
            // more letters, then four dotted number groups. The inserted [backend] has no dot, so
            // the later patterns do not match it again.
            return sanitized
                .replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "[backend]")
                .replace(Regex("\\b([a-zA-Z0-9-]+\\.)+[A-Za-z]{2,}\\b"), "[backend]")
                .replace(Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b"), "[backend]")
        }
    }

    /**
     * Every 220 ms it adds 2 percent, up to a cap of 90, and stops after navigation or once 90 is
     * reached. Starting from 8 that takes 41 ticks, about nine seconds. Milestones set by
     * loadStartupSnapshot can move the value ahead, and the ticker carries on from there.
     */
    val progressTicker: Runnable = object : Runnable {
        override fun run() {
            if (navigated) return
            if (progressPercent >= 90) return
            // coerceAtMost keeps an odd value from passing the cap: 89 becomes 90, not 91.
            updateProgress((progressPercent + 2).coerceAtMost(90))
            handler.postDelayed(this, 220L)
        }
    }

    /**
     * A nonce counts only if it is non-blank and expires more than 15,000 ms from now. One
     * expiring in exactly 15 s is already stale, so a login request never gets a nonce that is
     * about to lapse.
     */
    fun isNonceFresh(nonce: PrefetchedGoogleNonce): Boolean {
        val now = System.currentTimeMillis()
        return !nonce.nonce.isBlank() && nonce.expiresAtMillis - now > 15000L
    }

    /**
     * Turns the relative lifetime into an absolute epoch deadline: 300 seconds becomes now plus
     * 300,000 ms. A negative lifetime is clamped to 0, which makes the nonce stale at once.
     */
    fun toPrefetchedNonce(data: AuthNonceResponseData): PrefetchedGoogleNonce {
        val now = System.currentTimeMillis()
        val nonce = data.nonce
        val expiresInSeconds = data.expiresInSeconds.coerceAtLeast(0)
        return PrefetchedGoogleNonce(expiresInSeconds * 1000L + now, nonce)
    }

    /**
     * Builds the home snapshot step by step. Each failure returns the fields gathered so far
     * instead of failing startup: no enabled model gives models only, a category failure or an
     * empty category list adds only the model, and a video failure still gives a full snapshot
     * with no videos.
     */
    suspend fun loadStartupSnapshot(models: List<StreamingModel>): StartupHomeSnapshot {
        if (models.isEmpty()) {
            return StartupHomeSnapshot(emptyList())
        }
        // Enabled models are narrowed to active ones only when at least one is active. The saved
        // selection is then matched by name or id, ignoring case, and the first candidate is used
        // if nothing matches.
        var candidates = models.filter { preferenceManager.isModelEnabled(it.id) }
        val selectedModel = if (candidates.isNotEmpty()) {
            val activeModels = candidates.filter { it.isActive() }
            if (activeModels.isNotEmpty()) {
                candidates = activeModels
            }
            val savedModel = preferenceManager.getSelectedModelName()
            candidates.firstOrNull {
                it.name.equals(savedModel, ignoreCase = true) || it.id.equals(savedModel, ignoreCase = true)
            } ?: candidates.first()
        } else {
            null
        }
        if (selectedModel == null) {
            return StartupHomeSnapshot(models)
        }
        val categories = when (val result = repository.fetchCategories(selectedModel.id)) {
            is Success -> result.value as List<Category>
            is Failure -> {
                logNonBlockingDiagnostic(result.diagnostic)
                return StartupHomeSnapshot(models, selectedModel)
            }
        }
        if (categories.isEmpty()) {
            return StartupHomeSnapshot(models, selectedModel)
        }
        // Progress milestones: 72 after categories load and 88 after videos. maxOf keeps a ticker
        // value that is already higher.
        updateProgress(maxOf(progressPercent, 72))
        val selectedCategory = categories.first()
        val videos = when (val result = repository.fetchVideos(selectedModel.id, selectedCategory.id)) {
            is Success -> (result.value as List<VideoItem>).map { item -> item.toVideo(selectedCategory.name, selectedModel.name) }
            is Failure -> {
                logNonBlockingDiagnostic(result.diagnostic)
                emptyList()
            }
        }
        updateProgress(maxOf(progressPercent, 88))
        // The shuffle works on a copy, so videos keeps server order while featured holds up to
        // five random items, or fewer if fewer were returned.
        val shuffled = videos.toMutableList()
        Collections.shuffle(shuffled)
        val featured = shuffled.take(5)
        return StartupHomeSnapshot(models, selectedModel, categories, selectedCategory, videos, featured, 1)
    }

    /**
     * Stops the ticker and animates from the current value to 100 over 280 ms. It waits 220 ms so
     * the bar is nearly full before leaving. If the crash prompt is open, it only records
     * navigationDeferred, which resumeAfterCrashPrompt acts on later.
     */
    suspend fun completeLaunchProgress() {
        handler.removeCallbacks(progressTicker)
        progressAnimator?.cancel()
        val animator = ValueAnimator.ofInt(progressPercent, 100)
        animator.duration = 280L
        animator.addUpdateListener(AnimationUpdateListener(3, this))
        animator.start()
        progressAnimator = animator
        delay(220L)
        if (deferNavigation) {
            navigationDeferred = true
            return
        }
        proceedToNavigation(true)
    }

    /**
     * An unauthenticated answer clears the token manager, the stored session and the pending
     * snapshot, then shows the sign-in screen. Otherwise the profile is saved and a toast names
     * the user: display name, then email, then the app name as fallbacks. The launch then starts
     * again from the beginning.
     */
    fun onCurrentUserLoaded(data: AuthCurrentUserData) {
        if (!data.isAuthenticated) {
            UserAuthTokenManager.clearSession()
            preferenceManager.clearUserSession()
            resetAuthState(null)
            return
        }
        preferenceManager.saveCurrentUser(data)
        val displayName = data.user?.displayName?.takeIf { !it.isBlank() }
            ?: data.user?.email?.takeIf { !it.isBlank() }
            ?: getString(R.string.app_name)
        Toast.makeText(this, getString(R.string.user_auth_success, displayName), Toast.LENGTH_SHORT).show()
        startLaunchSequence()
    }

    /**
     * Without a current account it returns false and shows sign-in. A non-blank token from the IO
     * task returns true; if no profile is cached and navigation has not happened, a background
     * task is launched without waiting for it. A null or blank token clears the session and shows
     * sign-in.
     */
    suspend fun verifyIdentity(): Boolean {
        updateProgress(maxOf(progressPercent, 16))
        // Set after updateProgress, because updateProgress overwrites the status text with its own
        // threshold label.
        binding.tvLaunchStatus.text = getString(R.string.launch_status_checking_identity)
        if (UserAuthTokenManager.currentAccount() == null) {
            preferenceManager.clearUserSession()
            resetAuthState(null)
            return false
        }
        val token: String? = withContext(Dispatchers.IO, IdentityTokenTask(2, null, 0))
        if (token != null && !token.isBlank()) {
            if (!navigated && !preferenceManager.hasCachedUserProfile()) {
                lifecycleScope.launch(block = LaunchBootstrapTask(this, null, 6))
            }
            return true
        }
        preferenceManager.clearUserSession()
        resetAuthState(null)
        return false
    }

    /**
     * Uses a fresh cached nonce or a finished prefetch first. A prefetch that is still running is
     * cancelled rather than awaited, so the tap is not held up, and a new nonce is requested
     * directly. A successful result is cached for later use; a failure keeps its code and message.
     */
    suspend fun obtainGoogleNonce(clientInfo: ClientInfo): AuthResult<String> {
        val prefetched = awaitPrefetchedNonce()
        if (prefetched != null) {
            Log.d("LaunchActivity", "Using prefetched Google auth nonce for interactive login.")
            return AuthSuccess(prefetched.nonce)
        }
        val pendingJob = nonceJob
        if (pendingJob != null && !pendingJob.isCompleted) {
            Log.d(
                "LaunchActivity",
                "Google auth nonce prefetch still running on tap; cancelling background prefetch and issuing interactive nonce."
            )
            pendingJob.cancel()
            // The identity check keeps a job that replaced this one while it was being cancelled.
            if (nonceJob === pendingJob) {
                nonceJob = null
            }
        }
        val request = AuthNonceRequest(
            clientInfo.clientId,
            clientInfo.deviceId,
            clientInfo.platform,
            System.currentTimeMillis()
        )
        return when (val result = authRepository.requestAuthNonce(request)) {
            is AuthSuccess -> {
                val nonce = toPrefetchedNonce(result.data)
                cachedNonce = nonce
                AuthSuccess(nonce.nonce)
            }
            is AuthFailure -> AuthFailure(result.code, result.message)
        }
    }

    /**
     * Stops progress and clears the pending snapshot so no later screen uses partial data. The
     * footer joins details with " | ": code, kind text, optional HTTP code, then server message,
     * error title and body preview, each sanitized. With only a code and an HTTP status it reads
     * code | kind | HTTP line. Retry takes focus for D-pad use.
     */
    fun showBootstrapError(diagnostic: BootstrapDiagnostic) {
        progressAnimator?.cancel()
        handler.removeCallbacks(progressTicker)
        StartupCache.pendingSnapshot = null
        binding.tvLaunchBadge.text = getString(R.string.launch_error_badge)
        binding.tvLaunchTitle.text = getString(R.string.launch_error_title)
        binding.tvLaunchMessage.text = getString(R.string.launch_error_message)
        binding.tvLaunchStatus.text = getString(R.string.launch_error_status)
        val kindText = getString(
            when (diagnostic.kind) {
                BootstrapDiagnosticKind.DNS -> R.string.launch_error_diagnostic_dns
                BootstrapDiagnosticKind.TIMEOUT -> R.string.launch_error_diagnostic_timeout
                BootstrapDiagnosticKind.TLS -> R.string.launch_error_diagnostic_tls
                BootstrapDiagnosticKind.CONNECTION_RESET -> R.string.launch_error_diagnostic_connection_reset
                BootstrapDiagnosticKind.HTML_RESPONSE -> R.string.launch_error_diagnostic_html_response
                BootstrapDiagnosticKind.UNEXPECTED_CONTENT -> R.string.launch_error_diagnostic_unexpected_content
                BootstrapDiagnosticKind.HTTP_ERROR -> R.string.launch_error_diagnostic_http_error
                BootstrapDiagnosticKind.EMPTY_DATA -> R.string.launch_error_diagnostic_empty_data
                BootstrapDiagnosticKind.PARSE_ERROR -> R.string.launch_error_diagnostic_parse_error
                BootstrapDiagnosticKind.UNKNOWN -> R.string.launch_error_diagnostic_unknown
            }
        )
        val details = mutableListOf(diagnostic.code(), kindText)
        diagnostic.httpCode?.let {
            details.add(getString(R.string.launch_error_diagnostic_http_code, it.toInt()))
        }
        // The server message is skipped when it equals the body preview, ignoring case, because
        // the preview is added after it anyway.
        diagnostic.serverMessage
            ?.takeIf { !it.isBlank() }
            ?.takeUnless { diagnostic.bodyPreview.equals(it, ignoreCase = true) }
            ?.let { details.add(getString(R.string.launch_error_diagnostic_server_message, sanitizeMessage(it))) }
        diagnostic.errorTitle
            ?.takeIf { !it.isBlank() }
            ?.let { details.add(getString(R.string.launch_error_diagnostic_title, sanitizeMessage(it))) }
        diagnostic.bodyPreview
            ?.takeIf { !it.isBlank() }
            ?.let { details.add(getString(R.string.launch_error_diagnostic_body_preview, sanitizeMessage(it))) }
        binding.tvLaunchFooter.text = getString(
            R.string.launch_error_footer_with_diagnostic,
            getString(R.string.launch_error_footer),
            details.joinToString(" | ")
        )
        binding.progressLaunch.visibility = View.GONE
        binding.tvLaunchProgressValue.visibility = View.GONE
        binding.layoutLaunchActions.visibility = View.VISIBLE
        binding.btnLaunchRetry.visibility = View.VISIBLE
        binding.btnLaunchContinue.visibility = View.VISIBLE
        binding.btnLaunchRetry.requestFocus()
    }

    /**
     * Unlike the protection block, this state hides every action button. securityBlocked stops
     * navigation, and onResume reruns startLaunchSequence, which clears the flag and runs the
     * protection checks again.
     */
    fun showRuntimeSecurityBlock() {
        dismissUpdateDialog()
        progressAnimator?.cancel()
        handler.removeCallbacks(progressTicker)
        StartupCache.pendingSnapshot = null
        protectionBlocked = false
        securityBlocked = true
        binding.tvLaunchBadge.text = getString(R.string.runtime_security_badge)
        binding.tvLaunchTitle.text = getString(R.string.runtime_security_title)
        binding.tvLaunchMessage.text = getString(R.string.runtime_security_message)
        binding.tvLaunchStatus.text = getString(R.string.runtime_security_status)
        binding.tvLaunchFooter.text = getString(R.string.runtime_security_footer)
        binding.progressLaunch.visibility = View.GONE
        binding.tvLaunchProgressValue.visibility = View.GONE
        binding.layoutLaunchActions.visibility = View.GONE
    }

    /**
     * Returns true whenever an update dialog is showing after the call, so callers hold
     * navigation. It returns false when already navigated, dismissed this session, config not
     * loaded, deferred, blocked, or no update is pending.
     */
    fun showUpdateDialog(): Boolean {
        if (navigated) {
            return false
        }
        if (updateDialogDismissed) {
            return false
        }
        if (!configLoaded) {
            return false
        }
        if (deferNavigation || protectionBlocked || securityBlocked) {
            return false
        }
        if (updateDialog?.isShowing == true) {
            return true
        }

        val info = getPendingUpdate() ?: return false

        val forceUpdate = info.isForceUpdate(getAppVersionCode())

        // The dialog is not cancelable, so Back cannot skip a forced update. Width is a fixed 620
        // dp in tv mode and 92 percent of the screen width elsewhere.
        val updateDlg = Dialog(this)
        updateDlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        updateDlg.setContentView(R.layout.dialog_app_update)
        updateDlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        updateDlg.setCancelable(false)
        val metrics = resources.displayMetrics
        val dialogWidth = if (preferenceManager.getDeviceMode() == "tv") {
            (620 * metrics.density).toInt()
        } else {
            (metrics.widthPixels * 0.92f).toInt()
        }
        updateDlg.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        val badge = updateDlg.findViewById<TextView>(R.id.tvUpdateBadge)
        val title = updateDlg.findViewById<TextView>(R.id.tvUpdateTitle)
        val message = updateDlg.findViewById<TextView>(R.id.tvUpdateMessage)
        val version = updateDlg.findViewById<TextView>(R.id.tvUpdateVersion)
        val changelog = updateDlg.findViewById<TextView>(R.id.tvUpdateChangelog)
        val status = updateDlg.findViewById<TextView>(R.id.tvUpdateDownloadStatus)
        val progress = updateDlg.findViewById<ProgressBar>(R.id.progressUpdateDownload)
        val actions = updateDlg.findViewById<LinearLayout>(R.id.layoutUpdateActions)
        val later = updateDlg.findViewById<TextView>(R.id.btnUpdateLater)
        val download = updateDlg.findViewById<TextView>(R.id.btnUpdateNow)

        badge.text = getString(if (forceUpdate) R.string.update_prompt_badge_force else R.string.update_prompt_badge)
        title.text = info.title?.takeIf { !it.isBlank() }
            ?: getString(if (forceUpdate) R.string.update_prompt_title_force else R.string.update_prompt_title_default)
        message.text = info.message?.takeIf { !it.isBlank() }
            ?: getString(if (forceUpdate) R.string.update_prompt_message_force else R.string.update_prompt_message_default)
        // Without a version name the label falls back to v plus the version code, so version 43
        // shows as v43.
        val versionName = info.latestVersionName?.takeIf { !it.isBlank() } ?: "v${info.latestVersionCode}"
        version.text = getString(R.string.update_prompt_version_label, versionName)

        val notes = (info.changelog ?: emptyList()).filter { !it.isBlank() }
        if (notes.isNotEmpty()) {
            changelog.visibility = View.VISIBLE
            changelog.text = getString(R.string.update_prompt_changelog_title) + "\n" +
                notes.joinToString("\n") { "• $it" }
        } else {
            changelog.visibility = View.GONE
        }

        later.text = getString(R.string.update_prompt_button_later).uppercase(Locale.ROOT)
        download.text = getString(
            if (forceUpdate) R.string.update_prompt_button_force_update else R.string.update_prompt_button_update
        ).uppercase(Locale.ROOT)
        // A forced update hides Later and moves Update to the end, leaving no path that continues
        // into the app.
        if (forceUpdate) {
            later.visibility = View.GONE
            actions.gravity = Gravity.END
        } else {
            later.visibility = View.VISIBLE
            later.setOnClickListener(DialogActionClickListener(this, info, updateDlg, 6))
        }

        download.setOnClickListener(
            UpdatePromptClickListener(this, info, updateDlg, status, progress, download, later, forceUpdate)
        )
        updateDlg.setOnShowListener {
            download.requestFocus()
        }
        // Only a dialog still held in updateDialog counts as dismissed, so a dialog that was
        // replaced cannot start navigation when it closes.
        updateDlg.setOnDismissListener {
            if (updateDialog === updateDlg) {
                onUpdateDialogDismissed(updateDlg)
            }
        }
        updateDialog = updateDlg
        updateDlg.show()
        return true
    }

    /**
     * The single exit point, called again from every path that may clear a gate. skipModelRefresh
     * must be set by proceedToNavigation, config must be loaded, and no crash prompt, block or
     * update dialog may be active. A pending update is shown here first; its dismissal calls back
     * in.
     */
    fun navigateToNextScreen() {
        val shouldSkipRefresh = skipModelRefresh ?: return
        if (navigated) return
        if (!configLoaded) return
        if (deferNavigation) return
        if (protectionBlocked || securityBlocked) return
        if (showUpdateDialog()) return
        if (updateDialog?.isShowing == true) return

        // The launch result is consumed here, so a repeated call cannot start a second navigation.
        skipModelRefresh = null
        if (navigated) {
            return
        }
        navigated = true

        // Onboarding until the initial_setup_completed preference is true; after that tv device
        // mode picks the TV screen and anything else picks the phone screen.
        val targetClass = if (!preferenceManager.prefs.getBoolean("initial_setup_completed", false)) {
            OnboardingActivity::class.java
        } else {
            if (preferenceManager.getDeviceMode() == "tv") {
                TvMainActivity::class.java
            } else {
                MainActivity::class.java
            }
        }
        val intent = Intent(this, targetClass).apply {
            putExtra("skip_initial_model_refresh", shouldSkipRefresh)
        }
        startActivity(intent)
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // finish removes the launch screen from the back stack, so Back from the next screen does
        // not return here.
        finish()
    }

    /**
     * Records the launch result. Without the config it holds the bar at 96 or more, if the bar is
     * visible, and shows a checking-update status; a later navigateToNextScreen call, once the
     * config has loaded, finishes the move.
     */
    fun proceedToNavigation(skipRefresh: Boolean) {
        if (navigated) return
        skipModelRefresh = skipRefresh
        if (configLoaded) {
            navigateToNextScreen()
        } else {
            progressAnimator?.cancel()
            if (binding.progressLaunch.isVisible) {
                updateProgress(progressPercent.coerceAtLeast(96))
            }
            binding.tvLaunchStatus.text = getString(R.string.launch_status_checking_update)
        }
    }

    /**
     * The long version code is cut to Int. Any lookup failure yields 1, so update checks still
     * have a number to compare.
     */
    fun getAppVersionCode(): Int {
        return try {
            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
        } catch (e: Exception) {
            1
        }
    }

    /**
     * A forced update is always returned. A normal one is hidden only if its version code equals
     * the stored dismissed code, whose default -1 means nothing dismissed: dismissed 42 with
     * latest 42 gives null, and latest 43 shows again.
     */
    fun getPendingUpdate(): AppUpdateInfo? {
        val update = updateInfo ?: return null
        val versionCode = getAppVersionCode()
        val forceUpdate = update.isForceUpdate(versionCode)
        if (!update.hasUpdate(versionCode) && !forceUpdate) return null
        if (forceUpdate) return update
        val dismissedVersionCode = preferenceManager.prefs.getInt("dismissed_update_version_code", -1)
        return update.takeIf { it.latestVersionCode != dismissedVersionCode }
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores, so 1.2
     * beta becomes 1.2_beta. The first 10 hex digits of the SHA-256 of the trimmed URL make files
     * for the same version from different URLs distinct; a missing URL hashes a fixed text.
     */
    fun buildUpdateApkFile(info: AppUpdateInfo): File {
        val updateDir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")
        val versionName = (info.latestVersionName?.takeIf { !it.isBlank() } ?: info.latestVersionCode.toString())
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val fingerprintSource = info.updateUrl?.trim()?.takeIf { it.isNotEmpty() } ?: "no-update-url"
        val digest = MessageDigest.getInstance("SHA-256").digest(fingerprintSource.toByteArray(Charsets.UTF_8))
        val urlFingerprint = digest.joinToString("") { "%02x".format(it) }.take(10)
        return File(updateDir, "LordeDex-update-v${versionName}-$urlFingerprint.apk")
    }

    /**
     * Switches the dialog to its install step: bar full, the main button reads Install now, and
     * for non-forced updates Later becomes continue. Continue counts as a user dismissal and leads
     * on to navigation.
     */
    fun showUpdateReadyState(
        dialog: Dialog,
        status: TextView,
        progress: ProgressBar,
        download: TextView,
        later: TextView,
        forceUpdate: Boolean
    ) {
        status.text = getString(R.string.update_prompt_download_ready_to_install)
        status.isVisible = true
        progress.isVisible = true
        progress.isIndeterminate = false
        progress.progress = 100
        download.isEnabled = true
        download.alpha = 1f
        download.text = getString(R.string.update_prompt_button_install_now).uppercase(Locale.ROOT)
        if (!forceUpdate) {
            later.isEnabled = true
            later.alpha = 1f
            later.text = getString(R.string.update_prompt_button_continue_app).uppercase(Locale.ROOT)
            later.setOnClickListener { onUpdateDialogDismissed(dialog) }
        }
    }

    fun installApk(file: File): Boolean {
        // The URI comes from the FileProvider registered as the package name plus .fileprovider.
        // The read grant lets the installer open it, and NEW_TASK starts the installer in its own
        // task.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Returns false instead of throwing when no activity accepts the package or starting it
        // fails.
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Shown at most once per activity and only when a pending crash report exists. deferNavigation
     * holds both the final navigation and the update dialog until one of the buttons or a cancel
     * resumes startup.
     */
    fun showCrashReportPrompt() {
        if (crashPromptShown) return
        if (CrashReporter.findPendingReport(this) == null) return
        crashPromptShown = true
        deferNavigation = true
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.crash_report_prompt_title))
            .setMessage("Sebelumnya LordeDex sempat tertutup sendiri. Kirim laporan agar kami bisa memeriksa penyebabnya dan mencegah hal yang sama terjadi lagi.")
            .setPositiveButton(R.string.crash_report_prompt_send, CrashPromptClickListener(this, 0))
            .setNegativeButton(R.string.crash_report_prompt_skip, CrashPromptClickListener(this, 1))
            .setOnCancelListener {
                resumeAfterCrashPrompt()
            }
            .show()
    }

    /**
     * Clears the deferral and stores the current foreground start count in
     * DonationDialogs.lastShownSession. It then offers any pending update, and relaunches the
     * bootstrap task only if the launch finished while the prompt was open.
     */
    fun resumeAfterCrashPrompt() {
        deferNavigation = false
        DonationDialogs.lastShownSession = AppForegroundObserver.startCount
        showUpdateDialog()
        if (navigationDeferred && !navigated) {
            navigationDeferred = false
            lifecycleScope.launch(block = LaunchBootstrapTask(this, null, 2))
        }
    }

    /**
     * Closes the update dialog without counting as the user's dismissal: updateDialog is cleared
     * first, so its dismiss listener does not call onUpdateDialogDismissed.
     */
    fun dismissUpdateDialog() {
        val shownUpdateDialog = updateDialog
        updateDialog = null
        shownUpdateDialog?.dismiss()
    }

    /**
     * Marks the update as dismissed for this activity, so showUpdateDialog will not show it again.
     * It then retries navigation, which the open dialog had blocked.
     */
    fun onUpdateDialogDismissed(dialog: Dialog) {
        updateDialogDismissed = true
        if (updateDialog === dialog) {
            updateDialog = null
        }
        dialog.dismiss()
        navigateToNextScreen()
    }

    /** The Google sign-in flag under the name ActivityCoroutine.signInWithGoogle clears it by. */
    var isGoogleSignInRunning: Boolean by this::authPending

    /** A device link waiting for the sign-in to finish; a Google login drops it. */
    var pendingDeviceLink: ParsedDeviceLinkPayload? = null

    /** The sign-in nonce for the Google request, issued for this installation (obtainGoogleNonce). */
    suspend fun fetchGoogleClientId(identity: DeviceIdentity): AuthResult<String> =
        obtainGoogleNonce(ClientInfo(identity.appInstanceId, identity.deviceId.orEmpty(), preferenceManager.getDisplayMode()))

    /** One frame of the final progress animation (AnimationUpdateListener kind 3). */
    fun applyAnimatedValue(value: Int) {
        updateProgress(value)
    }

    /** Startup after the crash prompt was cancelled (CancelListener kind 1). */
    fun resumeStartup() {
        resumeAfterCrashPrompt()
    }

    /** The TV link dialog closed without linking: back to the sign-in screen. */
    fun notifyDismissed(statusMessage: String?) {
        resetAuthState(statusMessage)
    }

    /** A sign-in attempt failed: the sign-in screen again, with message in its footer. */
    fun showAuthError(message: String?) {
        resetAuthState(message)
    }

    /** A sign-in succeeded: the profile is saved and the launch starts again. */
    fun onAuthenticated(data: AuthCurrentUserData) {
        onCurrentUserLoaded(data)
    }

    /**
     * Binds the error-state buttons; resetAuthState rebinds the same two buttons for sign-in, so
     * each state change must rebind them.
     */
    fun bindRetryButtons() {
        binding.btnLaunchRetry.text = getString(R.string.launch_error_retry).uppercase(Locale.ROOT)
        binding.btnLaunchContinue.text = getString(R.string.launch_error_continue).uppercase(Locale.ROOT)
        binding.btnLaunchRetry.setOnClickListener(LaunchClickListener(this, 0))
        binding.btnLaunchContinue.setOnClickListener(LaunchClickListener(this, 1))
    }

    fun showProgressStatus(titleRes: Int, footerRes: Int) {
        binding.tvLaunchStatus.text = getString(titleRes)
        binding.tvLaunchFooter.text = getString(footerRes)
        binding.progressLaunch.visibility = View.VISIBLE
        binding.tvLaunchProgressValue.visibility = View.VISIBLE
        binding.layoutLaunchActions.visibility = View.GONE
        // Progress is raised to at least 22, so a bar that is further along is not moved back.
        updateProgress(progressPercent.coerceAtLeast(22))
    }

    /**
     * Shows the sign-in screen with TV or mobile texts. The footer uses the given message when it
     * is non-blank, otherwise the missing-client-id text on mobile when the id is blank, otherwise
     * the default footer.
     */
    fun resetAuthState(statusMessage: String? = null) {
        progressAnimator?.cancel()
        handler.removeCallbacks(progressTicker)
        StartupCache.pendingSnapshot = null
        authPending = false
        binding.tvLaunchBadge.text = getString(R.string.user_auth_badge)
        binding.tvLaunchTitle.text = getString(R.string.user_auth_title)
        binding.tvLaunchMessage.text = getString(
            if (preferenceManager.isTvDevice()) R.string.user_auth_message_tv
            else R.string.user_auth_message_mobile
        )
        binding.tvLaunchStatus.text = getString(R.string.user_auth_status_required)
        binding.tvLaunchFooter.text = statusMessage?.takeIf { !it.isBlank() }
            ?: if (!preferenceManager.isTvDevice() && GOOGLE_WEB_CLIENT_ID.isBlank()) {
                getString(R.string.user_auth_missing_client_id)
            } else {
                getString(R.string.user_auth_footer)
            }
        binding.progressLaunch.visibility = View.GONE
        binding.tvLaunchProgressValue.visibility = View.GONE
        binding.layoutLaunchActions.visibility = View.VISIBLE
        binding.btnLaunchRetry.visibility = View.VISIBLE
        binding.btnLaunchContinue.visibility = View.VISIBLE
        binding.btnLaunchRetry.text = getString(
            if (preferenceManager.isTvDevice()) R.string.user_auth_link_tv
            else R.string.user_auth_sign_in_google
        ).uppercase(Locale.ROOT)
        binding.btnLaunchContinue.text = getString(R.string.user_auth_close_app).uppercase(Locale.ROOT)
        binding.btnLaunchRetry.setOnClickListener(LaunchClickListener(this, 2))
        binding.btnLaunchContinue.setOnClickListener(LaunchClickListener(this, 3))
        binding.btnLaunchRetry.requestFocus()
        // On mobile with a client id, a background nonce prefetch starts only if no fresh nonce is
        // cached, no prefetch is running and the throttle allows it. A finished, stale job is
        // dropped first. On TV, or without an id, the cached nonce and any prefetch are discarded.
        if (!preferenceManager.isTvDevice() && !GOOGLE_WEB_CLIENT_ID.isBlank()) {
            val hasFreshNonce = cachedNonce?.let { isNonceFresh(it) } ?: false
            if (!hasFreshNonce) {
                val currentJob = nonceJob
                if (currentJob != null) {
                    // A prefetch that is still running is left alone.
                    if (!currentJob.isCompleted) {
                        return
                    }
                    nonceJob = null
                }
                val now = System.currentTimeMillis()
                // Throttle: a prefetch at time t blocks another until t plus 300 s; a call at t
                // plus 120 s starts nothing and keeps whatever nonce state exists.
                if (now - lastNonceRequestTime >= 300_000L) {
                    lastNonceRequestTime = now
                    nonceJob = lifecycleScope.async(Dispatchers.IO, block = LaunchBootstrapTask(this, null, 0))
                }
            }
            return
        }
        cachedNonce = null
        nonceJob?.cancel()
        nonceJob = null
    }

    /**
     * Restarts the launch from a clean state: cancels loading and progress, clears both block
     * flags and runs the protection checks again. Returns true when loading started and false when
     * blocked; callers show the crash prompt only on true.
     */
    fun startLaunchSequence(): Boolean {
        loadingJob?.cancel()
        progressAnimator?.cancel()
        handler.removeCallbacks(progressTicker)
        StartupCache.pendingSnapshot = null
        protectionBlocked = false
        securityBlocked = false
        bindRetryButtons()

        val protectionIssues = buildList {
            addAll(AppHelpers.detectInterceptorApps(this@LaunchActivity))
            addAll(AppHelpers.detectNetworkInterception(this@LaunchActivity))
        }
        if (protectionIssues.isEmpty()) {
            // The update config job is handed to PlayerDownloadCoroutine, which runs separately
            // from the loading job.
            if (updateConfigJob == null && !configLoaded) {
                Log.d("LaunchActivity", "Starting update config check at launch.")
                val configJob = lifecycleScope.async(block = LaunchBootstrapTask<AppUpdateInfo?>(this, null, 5))
                updateConfigJob = configJob
                lifecycleScope.launch(block = PlayerDownloadCoroutine(this, configJob, null, 2))
            }
            binding.tvLaunchBadge.text = getString(R.string.launch_loading_badge)
            binding.tvLaunchTitle.text = getString(R.string.launch_loading_title)
            binding.tvLaunchMessage.text = getString(R.string.launch_loading_message)
            binding.tvLaunchFooter.text = getString(R.string.launch_loading_footer)
            binding.tvLaunchStatus.text = getString(R.string.launch_status_connecting)
            binding.progressLaunch.isVisible = true
            binding.tvLaunchProgressValue.isVisible = true
            binding.layoutLaunchActions.visibility = View.GONE
            updateProgress(8)
            // The ticker starts 120 ms after the bar is set to 8, and then repeats on its own 220
            // ms delay.
            handler.postDelayed(progressTicker, 120L)
            loadingJob = lifecycleScope.launch(block = SessionTask(this, null, 12))
            return true
        }
        Log.w(
            "LaunchActivity",
            "Blocking launch because launch protection issues were detected: ${protectionIssues.joinToString { it.kind.name }}"
        )
        dismissUpdateDialog()
        progressAnimator?.cancel()
        handler.removeCallbacks(progressTicker)
        StartupCache.pendingSnapshot = null
        protectionBlocked = true
        securityBlocked = false
        val reasons = protectionIssues.joinToString("\n") { issue -> "• ${issue.message}" }
        binding.tvLaunchBadge.text = getString(R.string.launch_protection_block_badge)
        binding.tvLaunchTitle.text = getString(R.string.launch_protection_block_title)
        binding.tvLaunchMessage.text = getString(R.string.launch_protection_block_message, reasons)
        binding.tvLaunchStatus.text = getString(R.string.launch_protection_block_status)
        binding.tvLaunchFooter.text = getString(R.string.launch_protection_block_footer)
        binding.progressLaunch.visibility = View.GONE
        binding.tvLaunchProgressValue.visibility = View.GONE
        binding.layoutLaunchActions.visibility = View.VISIBLE
        binding.btnLaunchRetry.visibility = View.GONE
        binding.btnLaunchContinue.visibility = View.VISIBLE
        // The button names a specific settings page only when every issue has the same kind; mixed
        // kinds fall back to the general settings label.
        binding.btnLaunchContinue.text = getString(
            when (protectionIssues.map { it.kind }.toSet()) {
                setOf(ProtectionKind.INTERCEPTOR_APP) ->
                    R.string.launch_protection_block_settings_apps
                setOf(ProtectionKind.ACTIVE_VPN) ->
                    R.string.launch_protection_block_settings_vpn
                setOf(ProtectionKind.ACTIVE_PROXY) ->
                    R.string.launch_protection_block_settings_proxy
                else ->
                    R.string.launch_protection_block_settings
            }
        ).uppercase(Locale.ROOT)
        // An interceptor app wins and opens app settings. VPN issues alone open VPN settings; any
        // proxy, with or without a VPN, opens Wi-Fi settings.
        binding.btnLaunchContinue.setOnClickListener {
            val hasInterceptor = protectionIssues.any { it.kind == ProtectionKind.INTERCEPTOR_APP }
            val hasConnectivity = protectionIssues.any {
                it.kind == ProtectionKind.ACTIVE_VPN || it.kind == ProtectionKind.ACTIVE_PROXY
            }
            val settingsAction = when {
                hasInterceptor -> android.provider.Settings.ACTION_APPLICATION_SETTINGS
                hasConnectivity -> if (protectionIssues.all { it.kind == ProtectionKind.ACTIVE_VPN }) {
                    android.provider.Settings.ACTION_VPN_SETTINGS
                } else {
                    android.provider.Settings.ACTION_WIFI_SETTINGS
                }
                else -> android.provider.Settings.ACTION_SETTINGS
            }
            startActivity(Intent(settingsAction))
        }
        binding.btnLaunchContinue.requestFocus()
        return false
    }

    /**
     * Status text follows the value: below 28 connecting, below 74 loading models, below 100
     * preparing home, and 100 opening the app. So 72 reads loading models and 88 preparing home.
     * Callers that want their own status text must set it after this call.
     */
    fun updateProgress(percent: Int) {
        progressPercent = percent
        binding.progressLaunch.progress = percent
        binding.tvLaunchProgressValue.text = getString(R.string.launch_progress_percent, percent)
        binding.tvLaunchStatus.text = when {
            percent < 28 -> getString(R.string.launch_status_connecting)
            percent < 74 -> getString(R.string.launch_status_loading_models)
            percent < 100 -> getString(R.string.launch_status_preparing_home)
            else -> getString(R.string.launch_status_opening_app)
        }
    }

    // Only a prefetch that has already finished is awaited; a running one yields null.
    suspend fun awaitPrefetchedNonce(): PrefetchedGoogleNonce? {
        // A fresh cached nonce is returned without touching the job.
        cachedNonce?.takeIf { isNonceFresh(it) }?.let { return it }
        val pendingJob = nonceJob
        if (pendingJob == null || !pendingJob.isCompleted) {
            return null
        }
        return try {
            // The job has already completed, so await returns at once. A stale result is dropped
            // and not cached.
            pendingJob.await()?.takeIf { isNonceFresh(it) }?.also { cachedNonce = it }
        } catch (e: CancellationException) {
            null
        } catch (e: Exception) {
            Log.w("LaunchActivity", "Google auth nonce prefetch await failed", e)
            null
        } finally {
            // The job reference is cleared whatever the outcome, so a used or failed prefetch is
            // never awaited again and resetAuthState may start a new one.
            if (nonceJob === pendingJob) {
                nonceJob = null
            }
        }
    }

    /**
     * Lays the screen edge to edge under transparent system bars with light icons. A blank
     * expected signer digest skips enforcement with a warning. A mismatch shows a fixed screen
     * with no actions and returns without starting the launch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        binding = ActivityLaunchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        preferenceManager = AppPreferences(this)
        bindRetryButtons()

        val signatureCheck = AppHelpers.verifyInstalledSignature(this)
        val actualSignerSha256 = signatureCheck.actualDigests.firstOrNull() ?: ""
        val expectedSignerSha256 = signatureCheck.expectedDigest ?: ""
        if (expectedSignerSha256.isBlank()) {
            Log.w(
                "LaunchActivity",
                "Official signer digest is empty. Skipping installed signature enforcement."
            )
        } else if (!signatureCheck.matches) {
            Log.e(
                "LaunchActivity",
                "Installed signer mismatch. expected=$expectedSignerSha256 actual=$actualSignerSha256"
            )
            progressAnimator?.cancel()
            handler.removeCallbacks(progressTicker)
            StartupCache.pendingSnapshot = null
            protectionBlocked = false
            securityBlocked = false
            binding.tvLaunchBadge.text = getString(R.string.signature_check_badge)
            binding.tvLaunchTitle.text = getString(R.string.signature_check_title)
            binding.tvLaunchMessage.text = getString(R.string.signature_check_message_release)
            binding.tvLaunchStatus.text = getString(R.string.signature_check_status)
            binding.tvLaunchFooter.text = getString(R.string.signature_check_footer)
            binding.progressLaunch.visibility = View.GONE
            binding.tvLaunchProgressValue.visibility = View.GONE
            binding.layoutLaunchActions.visibility = View.GONE
            return
        } else {
            Log.i("LaunchActivity", "Installed signer matches expected signer.")
        }

        if (startLaunchSequence()) {
            showCrashReportPrompt()
        }
    }

    /**
     * Only a blocked screen is rechecked, so a user who turned off a VPN in Settings can continue
     * without restarting the app.
     */
    override fun onResume() {
        super.onResume()
        if (!navigated && (protectionBlocked || securityBlocked)) {
            if (startLaunchSequence()) {
                showCrashReportPrompt()
            }
        }
    }

    /**
     * Cancels every coroutine and removes all handler callbacks, the ticker included. The update
     * dialog is closed through dismissUpdateDialog, so its dismiss listener does not try to
     * navigate from a destroyed activity.
     */
    override fun onDestroy() {
        loadingJob?.cancel()
        backgroundJob?.cancel()
        updateConfigJob?.cancel()
        warmupJob?.cancel()
        cachedNonce = null
        nonceJob?.cancel()
        nonceJob = null
        progressAnimator?.cancel()
        handler.removeCallbacksAndMessages(null)
        infoDialog?.dismiss()
        dismissUpdateDialog()
        super.onDestroy()
    }
}
