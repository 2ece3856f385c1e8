/*
 * Holds the app's standalone helpers, and the AppHelpers object at the end forwards to them under
 * the names other classes call. They gate and show a one-time notification-permission dialog, and
 * store account status and the first active payment entitlement into AppPreferences. They parse
 * timestamps, tokens and license keys, and render QR bitmaps. They check a downloaded update APK
 * and the installed app against expected SHA-256 digests, and report VPNs, proxies, listed capture
 * apps and marker strings in the process's own /proc files. They also convert a JSON caption body
 * to WebVTT and estimate remote file sizes for download progress.
 */
package app.auth

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import app.playback.AppPreferences
import com.lordedex.app.R
import com.lordedex.app.data.api.ServerApiClient
import com.lordedex.app.data.model.AppUpdateInfo
import com.lordedex.app.data.model.AuthAccountStatusData
import com.lordedex.app.data.model.PaymentEntitlementData
import com.lordedex.app.data.model.PaymentEntitlementResponseData
import com.lordedex.app.data.model.toCurrentUser
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Before API 33 there is no runtime notification permission, so posting is treated as allowed.
 * From 33 on, the answer comes from the POST_NOTIFICATIONS grant state.
 */
internal fun hasNotificationPermission(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < 33) {
        return true
    }

    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED
}

// True on API 33+ devices that are not televisions
internal fun Activity.supportsNotificationPermissionPrompt(): Boolean {
    if (Build.VERSION.SDK_INT < 33) {
        return false
    }

    // Three separate television checks follow: the UiModeManager mode, the leanback system
    // feature, and the configuration's uiMode bits. Any one of them is enough to suppress the
    // prompt.
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
        return false
    }

    if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
        return false
    }

    // Masking with UI_MODE_TYPE_MASK drops the night-mode bits, so only the device type is
    // compared.
    return (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) !=
        Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Shows the custom dialog only once every condition passes: initial setup and the donation
 * reminder are both recorded, no earlier prompt is recorded, the device passes
 * supportsNotificationPermissionPrompt, and the permission is not already held. Every way out of
 * the dialog calls dismissNotificationPermissionPrompt, so the dialog does not return after any of
 * them.
 */
internal fun Activity.showNotificationPermissionDialog(
    preferenceManager: AppPreferences,
    launcher: ActivityResultLauncher<String>
) {
    val prefs = preferenceManager.prefs
    val donationReminderShown = prefs.getBoolean("initial_setup_completed", false)
        && prefs.getBoolean("donation_reminder_shown", false)
    val alreadyPrompted = prefs.getBoolean("notification_permission_prompted", false)

    // Any single failing condition returns before any view is built.
    if (!donationReminderShown || alreadyPrompted || !supportsNotificationPermissionPrompt() || hasNotificationPermission(this)) {
        return
    }

    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_notification_permission)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // Television mode uses a fixed 420 dp width, for example 840 px at density 2.0. Other modes
    // use 88% of the screen width, for example 950 px on a 1080 px screen.
    val widthFactor = if (preferenceManager.getDisplayMode() == "tv") {
        420f * resources.displayMetrics.density
    } else {
        resources.displayMetrics.widthPixels * 0.88f
    }
    dialog.window?.setLayout(widthFactor.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

    val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
    val tvMessage = dialog.findViewById<TextView>(R.id.tvDialogMessage)
    val btnLater = dialog.findViewById<TextView>(R.id.btnLater)
    val btnAllow = dialog.findViewById<TextView>(R.id.btnAllow)

    tvTitle.text = getString(R.string.notification_permission_title)
    tvMessage.text = getString(R.string.notification_permission_message)
    btnLater.text = getString(R.string.notification_permission_later).uppercase(Locale.ROOT)
    btnAllow.text = getString(R.string.notification_permission_allow).uppercase(Locale.ROOT)

    // In TV mode the buttons are made focusable and Allow takes focus, so a remote's select key
    // acts on Allow first.
    if (preferenceManager.getDisplayMode() == "tv") {
        btnLater.isFocusableInTouchMode = true
        btnAllow.isFocusableInTouchMode = true
        btnAllow.requestFocus()
    }

    fun closeDialog() {
        preferenceManager.dismissNotificationPermissionPrompt()
        dialog.dismiss()
    }

    btnLater.setOnClickListener { closeDialog() }
    // The prompt is recorded as dismissed and the dialog is closed before the system permission
    // request is launched. The launcher's callback gets the grant result.
    btnAllow.setOnClickListener {
        preferenceManager.dismissNotificationPermissionPrompt()
        dialog.dismiss()
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Back or outside-tap cancellation does not go through the buttons, so it records the
    // dismissal here as well.
    dialog.setOnCancelListener { preferenceManager.dismissNotificationPermissionPrompt() }

    dialog.show()
}

/**
 * Tries the app's own notification settings screen first. If starting it throws, it opens the app
 * details settings page instead. NEW_TASK is added because the receiver may be a non-Activity
 * context.
 */
internal fun Context.openNotificationSettings() {
    val detailsSettingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    try {
        startActivity(detailsSettingsIntent)
    } catch (e: Exception) {
        val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(fallbackIntent)
    }
}

/**
 * Scans entitlements in list order and returns the first one that passes isEntitlementActive. It
 * returns null when none passes or the list is empty.
 */
internal fun findActiveEntitlement(responseData: PaymentEntitlementResponseData): PaymentEntitlementData? {
    return responseData.entitlements.firstOrNull { entitlement ->
        isEntitlementActive(entitlement)
    }
}

/**
 * An entitlement counts as active only when its status is "active" in any letter case and the
 * current time lies within [activeFrom, activeUntil). A missing or unparsable bound leaves that
 * side open.
 */
internal fun isEntitlementActive(entitlement: PaymentEntitlementData): Boolean {
    if (!entitlement.status.equals("active", ignoreCase = true)) {
        return false
    }
    val now = System.currentTimeMillis()
    val activeFrom = parseTimestamp(entitlement.activeFrom)
    val activeUntil = parseTimestamp(entitlement.activeUntil)
    if (activeFrom != null && activeFrom > now) {
        return false
    }
    // The end bound is exclusive: an entitlement ending at exactly the current millisecond is
    // already inactive.
    if (activeUntil != null && activeUntil <= now) {
        return false
    }
    return true
}

/**
 * Switches both views to a visible, determinate state. The percent is clamped to 1..100, so 0
 * shows as 1 and 150 shows as 100.
 */
internal fun updateProgressState(
    statusView: TextView,
    progressBar: ProgressBar,
    percent: Int,
    label: String?
) {
    val safePercent = percent.coerceIn(1, 100)
    statusView.visibility = View.VISIBLE
    progressBar.visibility = View.VISIBLE
    progressBar.isIndeterminate = false
    statusView.text = label
    progressBar.progress = safePercent
}

/**
 * The user id comes from the stored current user and may be null. activeUntilEpochMs is null when
 * the end timestamp is absent or in a format parseTimestamp does not accept.
 */
internal fun storeEntitlement(preferenceManager: AppPreferences, entitlement: PaymentEntitlementData) {
    val expiryTimestamp = parseTimestamp(entitlement.activeUntil)
    preferenceManager.savePaymentEntitlement(
        userId = preferenceManager.getCurrentUser().user?.id,
        planId = entitlement.planId,
        activeUntilEpochMs = expiryTimestamp
    )
}

/**
 * When the account is unauthenticated or has no user, all auth state is cleared and nothing else
 * is written. Otherwise the user, access rights and cache TTL are saved first. Then the
 * entitlement is saved or cleared, depending on whether findActiveEntitlement finds one in the
 * premium data.
 */
internal fun storeAccountStatus(preferenceManager: AppPreferences, accountStatus: AuthAccountStatusData) {
    if (!accountStatus.isAuthenticated || accountStatus.user == null) {
        preferenceManager.clearAuthState()
        return
    }

    preferenceManager.saveAuthUser(accountStatus.toCurrentUser())
    preferenceManager.saveAccessRights(accountStatus.access)
    preferenceManager.storeAccountStatusTtl(accountStatus.cacheTtlSeconds)

    // A null premium block is handled like a block with no active entitlement, so a stale
    // entitlement is cleared.
    val activeEntitlement = accountStatus.premium?.let(::findActiveEntitlement)
    if (activeEntitlement == null) {
        preferenceManager.clearPaymentEntitlement()
        return
    }

    storeEntitlement(preferenceManager, activeEntitlement)
}

/**
 * Returns epoch milliseconds, or null for null, blank or unmatched input. The text is trimmed and
 * tried against four ISO-8601 forms in order. The first two need a literal Z and are read as UTC.
 * The last two take an explicit offset such as +07:00.
 */
internal fun parseTimestamp(raw: String?): Long? {
    val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val patterns = listOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        },
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    )

    // Strict parsing makes a value such as month 13 fail instead of rolling over. A parse
    // exception is caught, and the next pattern is tried.
    for (format in patterns) {
        format.isLenient = false
        val parsed = runCatching { format.parse(value) }.getOrNull()
        if (parsed != null) {
            return parsed.time
        }
    }

    return null
}

/**
 * Trims the value and accepts it only when at least 8 characters remain, all from letters, digits,
 * dot, underscore, colon or hyphen. Otherwise it returns null.
 */
internal fun sanitizeToken(value: String): String? {
    val normalized = value.trim()
    if (normalized.length < 8) {
        return null
    }
    return normalized.takeIf { Regex("^[A-Za-z0-9._:-]+$").matches(it) }
}

/**
 * Trims and upper-cases the value, then accepts one to three groups of 4–8 letters or digits
 * joined by single hyphens. For example, " abcd-1234 " becomes "ABCD-1234", while "ABC" or
 * "ABCD--1234" give null.
 */
internal fun normalizeLicenseKey(value: String): String? {
    val normalized = value.trim().uppercase(Locale.ROOT)
    return normalized.takeIf {
        Regex("^[A-Z0-9]{4,8}(-[A-Z0-9]{4,8}){0,2}$").matches(it)
    }
}

@Volatile
var appContext: Context? = null

// Exact package names of every capture tool in CaptureToolRegistry
internal val knownInterceptorPackages: Set<String> =
    CaptureToolRegistry.KNOWN_CAPTURE_TOOLS.flatMap { it.packages }.toSet()

// The backend address: the default ProxySelector answers with the proxy the app's traffic would use
internal val proxyProbeUri: URI
    get() = URI.create(ServerApiClient.BASE_URL)

/**
 * Substrings searched for, lower-cased, in each line of /proc/self/maps by readMaps.
 */
internal val suspiciousMapMarkers: List<String> = FridaIndicators.FRIDA_LIBRARY_NAMES

/**
 * Substrings searched for in each thread's comm name by findSuspiciousTraces.
 */
internal val suspiciousThreadMarkers: List<String> = FridaIndicators.FRIDA_THREAD_NAMES

val fragmentMaskKey = intArrayOf(0x17, 0x5B, 0x2C, 0x73, 0x09, 0x57, 0x42, 0x1F, 0x68)

val maskKey = intArrayOf(0x17, 0x5B, 0x2C, 0x73, 0x09, 0x57, 0x42, 0x1F, 0x68)

val fragmentsC = arrayOf(
    intArrayOf(
        0x7F, 0x2F, 0x58, 0x03, 0x7A, 0x6D, 0x6D, 0x30,
        0x1F, 0x7F, 0x3A, 0x58
    ),
    intArrayOf(
        0x00, 0x68, 0x27, 0x32, 0x31, 0x0B, 0x78, 0x36,
        0x03, 0x10, 0x61, 0x36
    ),
    intArrayOf(
        0x2C, 0x71, 0x0D, 0x7B, 0x74, 0x1C, 0x43, 0x3B,
        0x6E, 0x14, 0x7D, 0x2A
    ),
    intArrayOf(
        0x65, 0x32, 0x74, 0x21, 0x4D, 0x13, 0x2F, 0x59,
        0x3C, 0x27, 0x2B, 0x5D
    ),
    intArrayOf(
        0x07, 0x45, 0x62, 0x72, 0x4E
    )
)

val fragmentsB = arrayOf(
    intArrayOf(
        0x7F, 0x2F, 0x58, 0x03, 0x7A, 0x6D, 0x6D, 0x30,
        0x1C, 0x39, 0x36, 0x49
    ),
    intArrayOf(
        0x5C, 0x6A, 0x3E, 0x2C, 0x7A, 0x0E, 0x7B, 0x34,
        0x5B, 0x2C, 0x66, 0x31
    ),
    intArrayOf(
        0x24, 0x76, 0x0B, 0x7E, 0x3A, 0x40
    )
)

// XOR-masked payload rendered by createEmbeddedQrBitmap
val qrPayloadFragments = arrayOf(
    intArrayOf(39, 107, 28, 65, 57, 102, 114, 46, 88, 37, 106, 29, 65, 63, 98, 117),
    intArrayOf(47, 88, 38, 106, 101, 55, 39, 19, 3, 81, 41, 57, 12, 123, 36, 57),
    intArrayOf(102, 115, 39, 81, 36, 109, 28, 67, 48, 102, 119, 44, 88, 37, 107, 21),
    intArrayOf(70, 57, 110, 117, 47, 88, 37, 107, 21, 67, 59, 103, 123, 42, 88, 46),
    intArrayOf(108, 28, 67, 58, 103, 113, 74, 37, 94, 110, 29, 71, 61, 103, 114, 46),
    intArrayOf(92, 94, 31, 2, 48, 70, 121, 19, 77, 33, 68, 117, 123, 36, 94, 103),
    intArrayOf(112, 46, 93, 94, 31, 29, 67, 59, 97, 119, 47, 91, 38, 106, 26, 65),
    intArrayOf(60, 96, 114, 44, 88, 36, 14, 97, 58, 60, 101, 114, 43, 93, 35, 98),
    intArrayOf(21, 70, 58, 103, 113, 44, 94, 39, 110, 20, 67, 59, 30, 6, 42, 81),
    intArrayOf(38, 104, 123, 18, 121, 50, 48, 108, 72, 55, 8, 88, 28, 123, 50, 116),
    intArrayOf(47, 89, 36, 16, 77, 17, 39, 119, 18, 122, 5, 118, 55, 77, 29, 110),
    intArrayOf(97, 115, 47, 93, 34, 105, 31, 68, 56, 97, 113, 47, 92, 82, 26, 104),
    intArrayOf(66)
)

/**
 * Concatenates the fragments and XORs each value with maskKey at its running index modulo the key
 * length, then decodes the bytes as UTF-8. The index keeps counting across fragment boundaries, so
 * the value at overall position 10 uses maskKey[1] whichever fragment it sits in.
 */
private fun maskedText(vararg fragments: IntArray): String {
    var bytes = 0
    fragments.forEach { bytes += it.size }
    val merged = ByteArray(bytes)
    var index = 0
    fragments.forEach { chunk ->
        chunk.forEach { value ->
            merged[index] = (value xor maskKey[index % maskKey.size]).toByte()
            index++
        }
    }
    return merged.toString(Charsets.UTF_8)
}

/**
 * Decodes qrPayloadFragments through maskedText on every call and passes the text to
 * createQrBitmap.
 */
internal fun createEmbeddedQrBitmap(size: Int): Bitmap {
    return createQrBitmap(size, maskedText(*qrPayloadFragments))
}

/**
 * Encodes the payload as a QR code with a one-module margin and medium error correction. ZXing may
 * return a matrix larger than the requested size, so the bitmap takes the matrix's own width and
 * height. Set modules become black pixels and all others white.
 */
internal fun createQrBitmap(size: Int, payload: String): Bitmap {
    val hints = mapOf(
        EncodeHintType.MARGIN to 1,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
    )
    val bitMatrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints)
    val bitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
    for (y in 0 until bitMatrix.height) {
        for (x in 0 until bitMatrix.width) {
            bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap
}

/**
 * Runs checks in a fixed order and returns at the first failure with a message: file present and
 * non-empty, archive metadata readable, package name, version code, optional whole-file SHA-256,
 * then signer digests. Only a file that passes every check gives valid = true with a null message.
 */
internal fun verifyUpdateApk(
    context: Context,
    apkFile: File,
    updateInfo: AppUpdateInfo
): ApkVerificationResult {
    if (!apkFile.exists() || !apkFile.isFile || apkFile.length() <= 0L) {
        return ApkVerificationResult(valid = false, message = "File APK update tidak ditemukan atau kosong.")
    }

    val flags = if (Build.VERSION.SDK_INT >= 28) {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }
    val packageInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
        ?: return ApkVerificationResult(valid = false, message = "APK update tidak valid atau metadata paket tidak terbaca.")
    // A blank or missing package name in the update metadata falls back to this app's own package
    // name.
    val expectedPackageName = updateInfo.packageName?.takeIf { it.isNotBlank() } ?: context.packageName
    if (packageInfo.packageName != expectedPackageName) {
        return ApkVerificationResult(valid = false, message = "Paket APK update tidak cocok dengan aplikasi ini.")
    }

    // A read failure yields -1. The version check then applies only when both the archive code and
    // the metadata code are positive, so a zero or missing code in either place skips it.
    val archiveVersionCode = runCatching {
        if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }.getOrDefault(-1L)
    if (archiveVersionCode > 0L && updateInfo.latestVersionCode > 0 && archiveVersionCode != updateInfo.latestVersionCode.toLong()) {
        return ApkVerificationResult(valid = false, message = "Versi APK update tidak cocok dengan metadata update.")
    }

    // Hashes the whole file in buffered chunks. The lowercase hex result is compared with the
    // expected value after normalizeDigest, so an expected "AB:CD…" matches a computed "abcd…".
    val expectedApkSha256 = updateInfo.apkSha256?.takeIf { it.isNotBlank() }
    if (expectedApkSha256 != null) {
        val digest = MessageDigest.getInstance("SHA-256")
        apkFile.inputStream().use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        val actualApkSha256 = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        if (actualApkSha256 != normalizeDigest(expectedApkSha256)) {
            return ApkVerificationResult(valid = false, message = "Checksum APK update tidak cocok.")
        }
    }

    val expectedSignerSha256 = updateInfo.signerSha256?.takeIf { it.isNotBlank() }
    val digestSet = linkedSetOf<String>()
    // On API 28+ the multi-signer set or the rotation history is read. The legacy signatures array
    // is read on every version as well. The linked set drops duplicate digests, and certificates
    // that fail to parse are skipped.
    if (Build.VERSION.SDK_INT >= 28) {
        val signingInfo = packageInfo.signingInfo
        val signatures = when {
            signingInfo == null -> emptyArray<Signature>()
            signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners ?: emptyArray()
            else -> signingInfo.signingCertificateHistory ?: emptyArray()
        }
        signatures.forEach { signature ->
            certSha256Hex(signature.toByteArray())?.let(digestSet::add)
        }
    }
    @Suppress("DEPRECATION")
    val legacySignatures = packageInfo.signatures ?: emptyArray()
    legacySignatures.forEach { signature ->
        certSha256Hex(signature.toByteArray())?.let(digestSet::add)
    }
    if (digestSet.isEmpty()) {
        return ApkVerificationResult(valid = false, message = "Signer APK update tidak terbaca.")
    }
    // When the metadata names a signer digest, only that digest is accepted. Otherwise the archive
    // must share at least one signer digest with the installed app.
    val acceptedSigners = if (expectedSignerSha256 != null) {
        setOf(normalizeDigest(expectedSignerSha256))
    } else {
        installedSignerDigests(context)
    }
    if (digestSet.none { it in acceptedSigners }) {
        return ApkVerificationResult(valid = false, message = "Signer APK update tidak cocok.")
    }

    return ApkVerificationResult(valid = true, message = null)
}

/**
 * Builds the installed app's signer digest set with the same multi-signer, history and legacy
 * steps as the archive check, so the two sets can be compared directly. API 33+ uses the
 * PackageInfoFlags overload.
 */
private fun installedSignerDigests(context: Context): Set<String> {
    val flags = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
    @Suppress("DEPRECATION")
    val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(flags.toLong())
        )
    } else {
        context.packageManager.getPackageInfo(context.packageName, flags)
    }
    val digests = linkedSetOf<String>()
    if (Build.VERSION.SDK_INT >= 28) {
        val signingInfo = packageInfo.signingInfo
        val signatures = when {
            signingInfo == null -> emptyArray<Signature>()
            signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners ?: emptyArray()
            else -> signingInfo.signingCertificateHistory ?: emptyArray()
        }
        signatures.forEach { signature ->
            certSha256Hex(signature.toByteArray())?.let(digests::add)
        }
    }
    @Suppress("DEPRECATION")
    val legacySignatures = packageInfo.signatures ?: emptyArray()
    legacySignatures.forEach { signature ->
        certSha256Hex(signature.toByteArray())?.let(digests::add)
    }
    return digests
}

/**
 * Parses the bytes as an X.509 certificate and returns the lowercase hex SHA-256 of its DER
 * encoding. It returns null if parsing or hashing throws.
 */
internal fun certSha256Hex(encoded: ByteArray): String? {
    return runCatching {
        val certFactory = CertificateFactory.getInstance("X.509")
        val certificate = certFactory.generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
        MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString(separator = "") { "%02x".format(it) }
    }.getOrNull()
}

/**
 * Compares the installed app's signer fingerprints with the embedded expected fingerprint,
 * normalized to lowercase hex without separators. The result carries the validity flag, the
 * expected value and every fingerprint found, and is valid only if the expected one is among them.
 */
internal fun inspectAppSignatures(context: Context): VerificationResult {
    val expectedFingerprint = "7A5435B95AD63FE27B2D3428B6DCEF92B49F72BB269E42B1CEDE505C6EC74A1B"
        .takeUnless { it.isBlank() }
        ?.let(::normalizeFingerprint)

    @Suppress("DEPRECATION")
    val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(
                (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES).toLong()
            )
        )
    } else {
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        )
    }

    // Signers are gathered from the API 28+ signing info and from the legacy array, then
    // deduplicated in a linked set so their order of discovery is kept.
    val fingerprints = linkedSetOf<String>()
    if (Build.VERSION.SDK_INT >= 28) {
        val signingInfo = packageInfo.signingInfo
        val signatures = when {
            signingInfo == null -> emptyArray()
            signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners ?: emptyArray()
            else -> signingInfo.signingCertificateHistory ?: emptyArray()
        }
        signatures.forEach { signature ->
            certSha256Normalized(signature.toByteArray())?.let(fingerprints::add)
        }
    }

    @Suppress("DEPRECATION")
    val legacySignatures = packageInfo.signatures ?: emptyArray()
    legacySignatures.forEach { signature ->
        certSha256Normalized(signature.toByteArray())?.let(fingerprints::add)
    }

    val valid = expectedFingerprint != null && fingerprints.isNotEmpty() && fingerprints.contains(expectedFingerprint)

    return VerificationResult(valid, expectedFingerprint, fingerprints)
}

/**
 * Same hashing as certSha256Hex, then passed through normalizeFingerprint so the result compares
 * directly with the normalized expected value.
 */
internal fun certSha256Normalized(encoded: ByteArray): String? {
    return runCatching {
        val certFactory = CertificateFactory.getInstance("X.509")
        val certificate = certFactory.generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
        val digest = MessageDigest.getInstance("SHA-256")
        normalizeFingerprint(digest.digest(certificate.encoded).joinToString(separator = "") { "%02x".format(it) })
    }.getOrNull()
}

/**
 * Keeps only letters and digits and lowercases them. For example, "7A:54:35" becomes "7a5435".
 */
internal fun normalizeFingerprint(value: String): String {
    return value.filter { it.isLetterOrDigit() }.lowercase(Locale.US)
}

internal fun normalizeDigest(value: String): String {
    return value.filter { it.isLetterOrDigit() }.lowercase(Locale.US)
}

/**
 * Returns up to two issues, VPN then proxy, in that order. A VPN is reported when the active
 * network, or any known network, has VPN transport. A proxy is reported when a proxy host property
 * is set, a proxy port property is set to something other than 0 or -1, or the default
 * ProxySelector gives a non-direct proxy with an address for the backend URI.
 */
internal fun detectProxyOrVpn(context: Context): List<ProtectionIssue> {
    val issues = mutableListOf<ProtectionIssue>()
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    var vpnActive = false

    if (connectivityManager != null) {
        val activeNetwork: Network? = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
            vpnActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        // The scan over all networks also covers a missing active network or missing capabilities.
        if (!vpnActive) {
            // Active network is missing or not a VPN, check all networks for VPN transport
            @Suppress("DEPRECATION")
            vpnActive = connectivityManager.allNetworks.any { network ->
                val caps = connectivityManager.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }
        if (vpnActive) {
            issues += ProtectionIssue(
                kind = ProtectionKind.ACTIVE_VPN,
                message = context.getString(R.string.launch_protection_issue_vpn_active),
                detail = null
            )
        }
    }

    val proxyHostKeys = listOf("http.proxyHost", "https.proxyHost", "socksProxyHost")
    val proxyPortKeys = listOf("http.proxyPort", "https.proxyPort", "socksProxyPort")

    val hasProxyHost = proxyHostKeys.mapNotNull { key -> System.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() } }
        .isNotEmpty()

    // Port values "0" and "-1" are ignored, so only another non-blank port counts.
    val hasCustomPort = proxyPortKeys.mapNotNull { key -> System.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() } }
        .any { port -> port != "0" && port != "-1" }

    val proxyDetected = when {
        hasProxyHost -> true
        hasCustomPort -> true
        else -> runCatching {
            val selector = ProxySelector.getDefault()
            val proxies = selector?.select(proxyProbeUri) ?: emptyList()
            proxies.any { proxy -> proxy.type() != Proxy.Type.DIRECT && proxy.address() != null }
        }.getOrDefault(false)
    }

    if (proxyDetected) {
        issues += ProtectionIssue(
            kind = ProtectionKind.ACTIVE_PROXY,
            message = context.getString(R.string.launch_protection_issue_proxy_active),
            detail = null
        )
    }

    return issues
}

/**
 * Returns the first maps line containing any marker, matched in lower case, or null when none
 * matches. It also returns null when the file cannot be read, since every Throwable is caught.
 */
private fun readMaps(): String? {
    val mapsFile = "/proc/self/maps"
    return try {
        File(mapsFile).useLines { lines ->
            lines.firstOrNull { line ->
                val normalized = line.lowercase(Locale.US)
                suspiciousMapMarkers.any { marker -> normalized.contains(marker) }
            }
        }
    } catch (t: Throwable) {
        null
    }
}

/**
 * Lists launcher-visible activities and keeps only packages that are in knownInterceptorPackages
 * and are not this app. Each package appears once, sorted by lower-cased label, and becomes an
 * INTERCEPTOR_APP issue with the package name as detail.
 */
internal fun listLauncherInterceptors(context: Context): List<ProtectionIssue> {
    val packageManager = context.packageManager
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val launcherApps = if (Build.VERSION.SDK_INT >= 33) {
        packageManager.queryIntentActivities(
            launcherIntent,
            PackageManager.ResolveInfoFlags.of(0L)
        )
    } else {
        @Suppress("DEPRECATION")
        packageManager.queryIntentActivities(launcherIntent, 0)
    }

    return launcherApps.asSequence()
        .mapNotNull { resolveInfo ->
            val packageName = resolveInfo.activityInfo?.packageName ?: return@mapNotNull null
            if (packageName == context.packageName || packageName !in knownInterceptorPackages) {
                return@mapNotNull null
            }
            InterceptorApp(packageName, resolveInfo.loadLabel(packageManager).toString())
        }
        .distinctBy { app -> app.packageName }
        .sortedWith(compareBy { app -> app.label.lowercase(Locale.ROOT) })
        .toList()
        .map { app ->
            ProtectionIssue(
                kind = ProtectionKind.INTERCEPTOR_APP,
                message = context.getString(
                    R.string.launch_protection_issue_interceptor_app,
                    app.label
                ),
                detail = app.packageName
            )
        }
}

/**
 * Runs two checks and returns at most one finding from each: the first flagged maps line, and the
 * first thread whose comm name contains a thread marker. Findings with the same code and evidence
 * are then reduced to one, keeping the first.
 */
internal fun findSuspiciousTraces(): List<Finding> {
    val findings = mutableListOf<Finding>()

    // 1) Memory maps scan
    val flaggedMap = readMaps()
    if (flaggedMap != null) findings.add(Finding("PROC_MAPS", flaggedMap))

    // 2) Thread names
    val suspiciousThread = run threadCheck@{
        // An unreadable task directory gives an empty array, and a comm file that cannot be read
        // becomes an empty name, which is skipped.
        val tasks = File("/proc/self/task").listFiles() ?: emptyArray<File>()
        tasks.forEach { t ->
            val comm = runCatching { File(t, "comm").readText().trim() }.getOrDefault("")
            if (comm.isNotBlank()) {
                val lower = comm.lowercase(Locale.US)
                if (suspiciousThreadMarkers.any { pl -> lower.contains(pl) }) {
                    return@threadCheck comm
                }
            }
        }
        return@threadCheck null
    }
    if (suspiciousThread != null) findings.add(Finding("THREAD_NAME", suspiciousThread))

    // De-dup
    val seen = HashSet<String>()
    val dedup = mutableListOf<Finding>()
    findings.forEach { f ->
        val keyStr = "${f.code}:${f.evidence}"
        if (seen.add(keyStr)) dedup.add(f)
    }
    return dedup
}

/**
 * Reads a JSON object whose "body" array holds items with from, to and content. Each item with
 * non-empty content becomes one cue under a WEBVTT header. Missing times default to 0.0. Without a
 * body array only the header is returned. A parse error keeps the header and any cues already
 * appended.
 */
internal fun String.toWebVtt(): String {
    val sb = StringBuilder()
    sb.append("WEBVTT\n\n")
    try {
        val json = JSONObject(this)
        val body = json.optJSONArray("body") ?: return sb.toString()
        for (i in 0 until body.length()) {
            val item = body.getJSONObject(i)
            val fromRaw = item.optDouble("from", 0.0)
            val toRaw = item.optDouble("to", 0.0)
            val content = item.optString("content", "")

            if (content.isNotEmpty()) {
                sb.append("${fromRaw.formatVttTime()} --> ${toRaw.formatVttTime()}\n")
                sb.append("$content\n\n")
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return sb.toString()
}

/**
 * Splits seconds into hours, minutes, seconds and milliseconds, truncating rather than rounding.
 * For example, 3725.5 becomes "01:02:05.500".
 */
internal fun Double.formatVttTime(): String {
    val totalSeconds = this.toInt()
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    val millis = ((this - totalSeconds) * 1000).toInt()
    return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis)
}

/**
 * Opens a fresh connection with 12-second timeouts and identity encoding, so the length is not
 * that of a compressed body. It returns the size from resolveContentLength, or -1 when the
 * connection fails, the status is not 2xx or 206, or any step throws. The connection is always
 * disconnected.
 */
internal fun requestContentSize(
    urlString: String,
    method: String,
    rangeHeader: String?
): Long {
    val connection = try {
        (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = method
            instanceFollowRedirects = true
            doInput = true
            setRequestProperty("Accept-Encoding", "identity")
            if (!rangeHeader.isNullOrBlank()) {
                setRequestProperty("Range", rangeHeader)
            }
        }
    } catch (e: Exception) {
        return -1L
    }

    return try {
        connection.connect()
        val responseCode = connection.responseCode
        if (responseCode !in 200..299 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            return -1L
        }
        connection.resolveContentLength()
    } catch (e: Exception) {
        -1L
    } finally {
        connection.disconnect()
    }
}

/**
 * Lookup order is a positive Content-Length (not on a partial response, where it counts only the
 * part), then the total after the slash in Content-Range, then the connection's own contentLength.
 * Returns -1 when none is positive.
 */
internal fun HttpURLConnection.resolveContentLength(): Long {
    val primaryLength = getHeaderField("Content-Length")
        ?.trim()
        ?.toLongOrNull()
        ?.takeIf { it > 0L && responseCode != HttpURLConnection.HTTP_PARTIAL }
    if (primaryLength != null) {
        return primaryLength
    }

    // For "bytes 0-0/5000", the text after the last slash gives 5000. An unknown total such as "*"
    // does not parse, so the lookup falls through to the next step.
    val rangeLength = (getHeaderField("Content-Range")?.trim() ?: "")
        .substringAfterLast('/', "")
        .toLongOrNull()
        ?.takeIf { it > 0L }
    if (rangeLength != null) {
        return rangeLength
    }

    return contentLength.toLong().takeIf { it > 0L } ?: -1L
}

/**
 * Tries the lengths already on this connection, then a HEAD request, then a one-byte ranged GET
 * whose Content-Range carries the total. The last result is returned as it is, and may be -1.
 */
internal fun HttpURLConnection.fetchFileSize(urlString: String): Long {
    val inlineSize = resolveContentLength()
    if (inlineSize > 0L) {
        return inlineSize
    }

    val headSize = requestContentSize(urlString, "HEAD", null)
    if (headSize > 0L) {
        return headSize
    }

    return requestContentSize(urlString, "GET", "bytes=0-0")
}

/**
 * Maps the total size to a rough percent, from 1 for an unknown size up to 92 for 12 MB and more.
 * The bar never moves back: the current progress, capped at 94, wins if higher. For example, a 3
 * MB total gives 48, but a bar already at 60 stays at 60.
 */
internal fun updateDownloadProgress(
    statusView: TextView,
    progressBar: ProgressBar,
    totalBytes: Long,
    label: String?
) {
    val estimatedPercent = when {
        totalBytes <= 0L -> 1
        totalBytes < 256 * 1024L -> 6
        totalBytes < 512 * 1024L -> 12
        totalBytes < 1024 * 1024L -> 20
        totalBytes < 2 * 1024 * 1024L -> 32
        totalBytes < 4 * 1024 * 1024L -> 48
        totalBytes < 8 * 1024 * 1024L -> 66
        totalBytes < 12 * 1024 * 1024L -> 80
        else -> 92
    }
    updateProgressState(
        statusView = statusView,
        progressBar = progressBar,
        percent = maxOf(progressBar.progress.coerceIn(0, 94), estimatedPercent),
        label = label
    )
}

/**
 * The helpers of this file under the names other classes call them by.
 */
object AppHelpers {
    var appContext: Context?
        get() = app.auth.appContext
        set(value) {
            app.auth.appContext = value
        }

    val context: Context?
        get() = appContext

    // The site root of the app's second encoded address
    val helpPageUrl: String
        get() = EncodedStringTables.lazyDecoder1.value

    fun verifyInstalledSignature(context: Context): VerificationResult = inspectAppSignatures(context)

    fun detectInterceptorApps(context: Context): List<ProtectionIssue> = listLauncherInterceptors(context)

    fun detectNetworkInterception(context: Context): List<ProtectionIssue> = detectProxyOrVpn(context)

    /**
     * createQrBitmap and encodeQrCode are the same call under two names.
     */
    fun createQrBitmap(size: Int, payload: String): Bitmap = app.auth.createQrBitmap(size, payload)

    fun encodeQrCode(size: Int, payload: String): Bitmap = app.auth.createQrBitmap(size, payload)

    fun parseTimestamp(raw: String?): Long? = app.auth.parseTimestamp(raw)

    fun sanitizeToken(value: String): String? = app.auth.sanitizeToken(value)

    fun normalizeLicenseKey(value: String): String? = app.auth.normalizeLicenseKey(value)

    fun storeAccountStatus(preferenceManager: AppPreferences, accountStatus: AuthAccountStatusData) =
        app.auth.storeAccountStatus(preferenceManager, accountStatus)

    fun hasNotificationPermission(context: Context): Boolean = app.auth.hasNotificationPermission(context)

    fun openNotificationSettings(context: Context) = context.openNotificationSettings()

    fun showNotificationPermissionDialog(
        activity: Activity,
        preferenceManager: AppPreferences,
        launcher: ActivityResultLauncher<String>
    ) = activity.showNotificationPermissionDialog(preferenceManager, launcher)

    fun fetchFileSize(connection: HttpURLConnection, urlString: String): Long = connection.fetchFileSize(urlString)
}
