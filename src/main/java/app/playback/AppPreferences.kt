/*
 * Keeps the app's persistent settings and session data in four SharedPreferences files: video and
 * UI settings, a payment cache, an app instance store and the auth store. Reads fall back to
 * defaults, and most writes go through apply(). saveAuthUser compares the incoming user id with
 * the stored one. On an account change it clears cached entitlements, access flags, sync stamps
 * and pending orders, and clearAuthState wipes all of that at once. getAppInstanceId runs under a
 * lock shared by every instance: it picks an existing id from three stores or derives one from the
 * device fingerprint, then re-saves it. The members after the core methods are aliases that
 * forward to them.
 */
package app.playback

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import com.lordedex.app.data.model.AuthCurrentUserData
import com.lordedex.app.data.model.AuthUserData
import com.lordedex.app.data.model.PaymentAccessData
import java.security.MessageDigest
import java.util.UUID
import java.util.regex.Pattern

/**
 * Every file is opened through the application context, so holding an instance does not keep an
 * Activity or other short-lived context alive.
 */
class AppPreferences(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Public, also exposed as prefs, and one of the two files whose changes reach listeners given
     * to registerListener.
     */
    val videoPrefs = appContext.getSharedPreferences(
        "video_streaming_pref",
        Context.MODE_PRIVATE
    )
    /**
     * Holds the payment entitlement triple and every key starting with payment_pending_order_.
     */
    private val paymentCache = appContext.getSharedPreferences(
        "lordedex_payment_cache",
        Context.MODE_PRIVATE
    )
    /**
     * Only getAppInstanceId and saveAppInstance touch this file.
     */
    private val instancePrefs = appContext.getSharedPreferences(
        "lordedex_app_instance",
        Context.MODE_PRIVATE
    )
    /**
     * clearAuthState clears this whole file, so every key stored here lasts only as long as the
     * session.
     */
    val authPrefs = appContext.getSharedPreferences(
        "lordedex_user_auth",
        Context.MODE_PRIVATE
    )

    /**
     * The default covers both a missing key and a stored null.
     */
    fun getLastSource(): String {
        return videoPrefs.getString("last_source", "Dramabox")
            ?: "Dramabox"
    }

    /**
     * A blank stored value gives null instead of an empty key; for example "  My Source " is
     * trimmed and normalized to "my_source".
     */
    fun getLastSourceKey(): String? {
        return getLastSource()
            .trim()
            .takeIf(String::isNotEmpty)
            ?.let(::normalizeSource)
    }

    // Entries are stored as one string joined by the unit separator character.
    fun getRecentSearchQueries(): List<String> {
        return videoPrefs.getString("recent_search_queries", null)
            ?.takeIf(String::isNotBlank)
            ?.split("\u001f")
            ?.map { it.trim() }
            ?.filter(String::isNotEmpty)
            .orEmpty()
    }

    /**
     * Puts the query first, drops earlier entries that match it regardless of case, and keeps at
     * most 12 entries. For example, adding "foo" to [Foo, bar] stores [foo, bar]. Blank input is
     * ignored.
     */
    fun addRecentQuery(sourceName: String, source: String) {
        val normalizedQuery = source.trim()
        if (normalizedQuery.isEmpty()) {
            return
        }
        // Duplicates are removed before take(11), so the saved list holds the new query plus up to
        // 11 distinct older ones.
        val current = getRecentSources(sourceName)
            .filterNot { it.equals(normalizedQuery, ignoreCase = true) }
            .take(11)
        videoPrefs.edit()
            .putString(
                recentSourcesKey(sourceName),
                (listOf(normalizedQuery) + current)
                    .joinToString("\u001f")
            )
            .apply()
    }

    /**
     * The key comes from recentSourcesKey, so names that differ only in case or punctuation share
     * one list.
     */
    fun getRecentSources(sourceName: String): List<String> {
        return videoPrefs.getString(recentSourcesKey(sourceName), null)
            ?.takeIf(String::isNotBlank)
            ?.split("\u001f")
            ?.map { it.trim() }
            ?.filter(String::isNotEmpty)
            .orEmpty()
    }

    fun getAppInstanceId(): String {
        // LOCK lives in the companion, so two AppPreferences instances cannot interleave the read,
        // choose and write steps below.
        synchronized(LOCK) {
            // The hash is stored as the device marker next to the id, not used to pick the id.
            val fingerprint = deviceFingerprintHash()
            // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID. The same fingerprint
            // always gives the same id, so a device with no stored id gets a repeatable one.
            val stableInstanceId = UUID.nameUUIDFromBytes(
                deviceFingerprint().toByteArray(Charsets.UTF_8)
            ).toString()
            val fromInstancePrefs = instancePrefs
                .getString("app_instance_id", null)
                ?.trim()
                ?.takeIf(String::isNotEmpty)
            val fromVideoPrefs = videoPrefs
                .getString("app_instance_id", null)
                ?.trim()
                ?.takeIf(String::isNotEmpty)
            // A fourth file, opened here on each call and read only for this key.
            val fromPrimaryStorage = appContext.getSharedPreferences(
                "lordedex_primary_auth",
                Context.MODE_PRIVATE
            )
                .getString("app_instance_id", null)
                ?.trim()
                ?.takeIf(String::isNotEmpty)
            // Legacy location wins, then the dedicated store, then the primary auth store.
            val existing = fromVideoPrefs
                ?.takeIf { it.isNotBlank() }
                ?: fromInstancePrefs
                    ?.takeIf { it.isNotBlank() }
                ?: fromPrimaryStorage
                    ?.takeIf { it.isNotBlank() }
            val instanceId = existing ?: stableInstanceId
            // This write runs on every call. It copies an id found in video prefs or the primary
            // store into instancePrefs, and saveAppInstance then deletes the video prefs copy.
            saveAppInstance(instanceId, fingerprint)
            return instanceId
        }
    }

    /**
     * One listener watches both files; the callback receives the SharedPreferences that changed,
     * which tells them apart. Android keeps only a weak reference, so the caller must hold the
     * listener.
     */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        videoPrefs.registerOnSharedPreferenceChangeListener(listener)
        authPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        videoPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        authPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * showPremiumPackages has three states: a missing key reads as null, meaning unset. The true
     * default is never used because contains() is checked first.
     */
    fun getAccessRights(): PaymentAccessData {
        return PaymentAccessData(
            hideDonationPopup = authPrefs.getBoolean(
                "access_hide_donation_popup",
                false
            ),
            streaming = authPrefs.getBoolean("access_streaming", false),
            download = authPrefs.getBoolean("access_download", false),
            showPremiumPackages = if (authPrefs.contains("access_show_premium_packages")) {
                authPrefs.getBoolean("access_show_premium_packages", true)
            } else {
                null
            }
        )
    }

    fun getCurrentUser(): AuthCurrentUserData {
        // When this flag is false, any profile fields still stored are ignored.
        if (!authPrefs.getBoolean("user_authenticated", false)) {
            return AuthCurrentUserData(isAuthenticated = false)
        }
        return AuthCurrentUserData(
            isAuthenticated = true,
            provider = authPrefs.getString("user_provider", null),
            user = AuthUserData(
                id = authPrefs.getString("user_id", null),
                userNumber = authPrefs.getLong("user_number", -1L)
                    .takeIf { it > 0L },
                googleSub = authPrefs.getString("user_google_sub", null),
                email = authPrefs.getString("user_email", null),
                displayName = authPrefs.getString("user_display_name", null),
                avatarUrl = authPrefs.getString("user_avatar_url", null),
                provider = authPrefs.getString("user_provider", null),
                linkedAt = authPrefs.getString("user_linked_at", null)
            )
        )
    }

    /**
     * A null argument writes all three flags as false rather than removing them. The premium key
     * is removed so it reads back as null.
     */
    fun saveAccessRights(data: PaymentAccessData?) {
        authPrefs.edit()
            .putBoolean("access_hide_donation_popup", data?.hideDonationPopup == true)
            .putBoolean("access_streaming", data?.streaming == true)
            .putBoolean("access_download", data?.download == true)
            .apply {
                when (val showPremiumPackages = data?.showPremiumPackages) {
                    null -> remove("access_show_premium_packages")
                    else -> putBoolean("access_show_premium_packages", showPremiumPackages)
                }
            }
            .apply()
    }

    /**
     * Saves the profile for an authenticated user; anything else signs the session out.
     */
    fun saveAuthUser(data: AuthCurrentUserData?) {
        val previousUserId = authPrefs.getString("user_id", null)
        val authenticatedUser = data?.takeIf { it.isAuthenticated }?.user
        // A null, unauthenticated or user-less value clears auth, entitlement and pending orders.
        if (data?.isAuthenticated != true || authenticatedUser == null) {
            clearAuthState()
            return
        }
        // A blank user id is also treated as signed out.
        val userId = authenticatedUser.id?.takeIf(String::isNotBlank) ?: run {
            clearAuthState()
            return
        }
        // A different account signed in: drop everything cached for the previous one.
        if (previousUserId?.isNotBlank() == true && previousUserId != userId) {
            // With no previous id, as on a first sign-in, nothing is cleared, so rights saved
            // before sign-in stay.
            clearPaymentEntitlement()
            authPrefs.edit()
                .remove("access_hide_donation_popup")
                .remove("access_streaming")
                .remove("access_download")
                .remove("access_show_premium_packages")
                .apply()
            authPrefs.edit()
                .remove("account_status_last_sync_epoch_ms")
                .remove("account_status_cache_ttl_seconds")
                .apply()
            clearPendingOrders()
        }
        // The top-level provider wins over the user's own. A null string passed to putString
        // removes that key, as Android defines.
        authPrefs.edit()
            .putBoolean("user_authenticated", true)
            .putString("user_provider", data.provider ?: authenticatedUser.provider)
            .putString("user_id", userId)
            .putLong("user_number", authenticatedUser.userNumber ?: -1L)
            .putString("user_google_sub", authenticatedUser.googleSub)
            .putString("user_email", authenticatedUser.email)
            .putString("user_display_name", authenticatedUser.displayName)
            .putString("user_avatar_url", authenticatedUser.avatarUrl)
            .putString("user_linked_at", authenticatedUser.linkedAt)
            .apply()
    }

    /**
     * clear() also removes access flags and sync stamps, because they live in authPrefs.
     */
    fun clearAuthState() {
        authPrefs.edit().clear().apply()
        clearPaymentEntitlement()
        clearPendingOrders()
    }

    fun hasStreamingAccess(): Boolean {
        return getAccessRights().streaming
    }

    fun savePaymentEntitlement(
        userId: String?,
        planId: String?,
        activeUntilEpochMs: Long?
    ) {
        // Any missing part or a non-positive expiry clears the entitlement rather than storing a
        // partial record.
        if (userId.isNullOrBlank() || planId.isNullOrBlank() || activeUntilEpochMs == null || activeUntilEpochMs <= 0L) {
            clearPaymentEntitlement()
            return
        }
        // Removes copies kept in video prefs so the entitlement lives only in the payment cache.
        videoPrefs.edit()
            .remove("payment_entitlement_user_id")
            .remove("payment_entitlement_plan_id")
            .remove("payment_entitlement_active_until_epoch_ms")
            .apply()
        paymentCache.edit()
            .putString("payment_entitlement_user_id", userId)
            .putString("payment_entitlement_plan_id", planId)
            .putLong("payment_entitlement_active_until_epoch_ms", activeUntilEpochMs)
            .apply()
    }

    /**
     * Clears both places an entitlement can be stored.
     */
    fun clearPaymentEntitlement() {
        paymentCache.edit()
            .remove("payment_entitlement_user_id")
            .remove("payment_entitlement_plan_id")
            .remove("payment_entitlement_active_until_epoch_ms")
            .apply()
        videoPrefs.edit()
            .remove("payment_entitlement_user_id")
            .remove("payment_entitlement_plan_id")
            .remove("payment_entitlement_active_until_epoch_ms")
            .apply()
    }

    /**
     * With an id, only that key goes; pendingOrderKey trims again, so " 7 " and "7" hit the same
     * key. Null or blank removes every pending order.
     */
    fun clearPendingOrders(orderUserId: String? = null) {
        val normalizedOrderUserId = orderUserId?.trim()?.takeIf { it.isNotEmpty() }
        // The editor is created before the branch, and each branch applies it exactly once.
        val editor = paymentCache.edit()
        if (normalizedOrderUserId != null) {
            editor.remove(pendingOrderKey(normalizedOrderUserId)).apply()
            return
        }
        // all returns a snapshot map, so removing keys through the editor while iterating is fine.
        paymentCache.all.keys
            .filter { it.startsWith("payment_pending_order_") }
            .forEach(editor::remove)
        editor.apply()
    }

    /**
     * A null or non-positive TTL removes the stamp, which makes isAccountStatusFresh return false.
     */
    fun markAccountStatusSynced(cacheTtlSeconds: Int?) {
        val now = System.currentTimeMillis()
        if (cacheTtlSeconds != null && cacheTtlSeconds > 0) {
            authPrefs.edit()
                .putLong("account_status_last_sync_epoch_ms", now)
                .putInt("account_status_cache_ttl_seconds", cacheTtlSeconds)
                .apply()
            return
        }
        authPrefs.edit()
            .remove("account_status_last_sync_epoch_ms")
            .remove("account_status_cache_ttl_seconds")
            .apply()
    }

    /**
     * For example, a sync at 1,000,000 ms with a 60 s TTL stays fresh while now is below
     * 1,060,000. ttlSeconds * 1_000L is computed as a Long, so large TTLs do not overflow Int.
     */
    fun isAccountStatusFresh(): Boolean {
        val now = System.currentTimeMillis()
        val lastSyncAt = authPrefs.getLong("account_status_last_sync_epoch_ms", 0L)
        val ttlSeconds = authPrefs.getInt("account_status_cache_ttl_seconds", 0)
        return lastSyncAt > 0L &&
            ttlSeconds > 0 &&
            lastSyncAt + ttlSeconds * 1_000L > now
    }

    fun getWidevineL3Mode(): String {
        // Any stored value other than the two known modes reads as auto; setWidevineL3Mode writes
        // with the same mapping.
        return when (videoPrefs.getString("widevine_l3_mode", "auto")?.trim()?.lowercase()) {
            "force_l3" -> "force_l3"
            "disabled" -> "disabled"
            else -> "auto"
        }
    }

    /**
     * Entries are normalized on read as well as on save, so they match normalizeModelId lookups
     * whatever their stored case.
     */
    fun getDisabledModels(): Set<String> {
        return videoPrefs.getStringSet("disabled_models", emptySet())
            .orEmpty()
            .map { normalizeModelId(it) }
            .toSet()
    }

    fun getPendingModelReviewIds(): Set<String> {
        return videoPrefs.getStringSet("pending_model_review_ids", emptySet())
            .orEmpty()
            .map { normalizeModelId(it) }
            .toSet()
    }

    /**
     * A model under pending review is disabled even if it is absent from the disabled set; both
     * sets are read on each call.
     */
    fun isModelEnabled(modelId: String): Boolean {
        val normalizedId = normalizeModelId(modelId)
        return normalizedId !in getPendingModelReviewIds() &&
            normalizedId !in getDisabledModels()
    }

    /**
     * Of the methods shown, only this one writes known_model_ids.
     */
    fun saveKnownModelIds(ids: Set<String>) {
        videoPrefs.edit()
            .putStringSet("known_model_ids", ids.map(::normalizeModelId).toSet())
            .apply()
    }

    fun saveDisabledModels(ids: Set<String>) {
        videoPrefs.edit()
            .putStringSet("disabled_models", ids.map(::normalizeModelId).toSet())
            .apply()
    }

    fun savePendingModelReviewIds(ids: Set<String>) {
        videoPrefs.edit()
            .putStringSet("pending_model_review_ids", ids.map(::normalizeModelId).toSet())
            .apply()
    }

    /**
     * Stored as given; normalization happens only on read in getLastSourceKey.
     */
    fun saveLastSource(source: String) {
        videoPrefs.edit()
            .putString("last_source", source)
            .apply()
    }

    fun setWidevineL3Mode(mode: String) {
        videoPrefs.edit()
            .putString(
                "widevine_l3_mode",
                when (mode.trim().lowercase()) {
                    "force_l3" -> "force_l3"
                    "disabled" -> "disabled"
                    else -> "auto"
                }
            )
            .apply()
    }

    /**
     * Only "auto" is resolved from the device; any other stored string is returned as is.
     */
    fun getDisplayMode(): String {
        return when (val stored = videoPrefs.getString("display_mode", "auto") ?: "auto") {
            "auto" -> if (isTvDevice()) "tv" else "mobile"
            else -> stored
        }
    }

    /**
     * Same key as KEY_TV_GRID_SPAN; the default is 7 columns.
     */
    fun getTvGridSpan(): Int {
        return videoPrefs.getInt("tv_grid_span", 7)
    }

    fun isPlayerBackgroundEnabled(): Boolean {
        // In TV mode the stored flag is ignored and background playback is always off.
        if (getDisplayMode() == "tv") {
            return false
        }
        return videoPrefs.getBoolean("player_background_enabled", false)
    }

    fun markNotificationPermissionPrompted() {
        videoPrefs.edit()
            .putBoolean("notification_permission_prompted", true)
            .apply()
    }

    /**
     * Returns true if any of three checks passes: the UiModeManager mode, the leanback feature, or
     * the masked uiMode in the current configuration.
     */
    fun isTvDevice(): Boolean {
        val uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        return appContext.packageManager.hasSystemFeature("android.software.leanback") ||
            (
                appContext.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
                ) == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * A signed-in user gives "user:<id>". Otherwise the result is "device:<instance id>", and
     * getting that id also writes to the instance store.
     */
    fun ownerKey(): String {
        val userId = getCurrentUser().user?.id?.trim().orEmpty()
        return if (userId.isNotEmpty()) {
            "user:$userId"
        } else {
            "device:${getAppInstanceId()}"
        }
    }

    /**
     * For example, " Drama Box! " becomes "drama_box", giving "recent_sources_drama_box". A name
     * made only of symbols falls back to "default".
     */
    fun recentSourcesKey(sourceName: String): String {
        val normalizedSource = sourceName
            .trim()
            .lowercase()
            .replace(Pattern.compile("[^a-z0-9]+").toRegex(), "_")
            .trim('_')
            .ifEmpty { "default" }
        return "recent_sources_$normalizedSource"
    }

    /**
     * Only trimmed, with no case folding; pendingPaymentOrderKey builds the identical key.
     */
    fun pendingOrderKey(orderUserId: String): String {
        return "payment_pending_order_" + orderUserId.trim()
    }

    /**
     * SHA-256 gives 64 hex characters; take(32) keeps those for the first 16 bytes.
     */
    fun deviceFingerprintHash(): String {
        val fingerprint = deviceFingerprint()
        return MessageDigest.getInstance("SHA-256")
            .digest(fingerprint.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
            .take(32)
    }

    /**
     * Joins the package, ANDROID_ID, manufacturer, brand, model and device with "|", skipping
     * blank parts. Failures reading ANDROID_ID are swallowed and the part is left out.
     */
    fun deviceFingerprint(): String {
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty().ifBlank { null }
        return listOfNotNull(
            appContext.packageName,
            androidId,
            Build.MANUFACTURER.orEmpty().ifBlank { null },
            Build.BRAND.orEmpty().ifBlank { null },
            Build.MODEL.orEmpty().ifBlank { null },
            Build.DEVICE.orEmpty().ifBlank { null }
        ).joinToString(separator = "|") { it.trim() }.ifBlank {
            "${appContext.packageName}|unknown-device"
        }
    }

    /**
     * commit() writes synchronously, so both files are on disk before getAppInstanceId releases
     * its lock and returns.
     */
    fun saveAppInstance(instanceId: String, deviceMarker: String) {
        instancePrefs.edit()
            .putString("app_instance_id", instanceId)
            .putString("app_instance_device_marker", deviceMarker)
            .commit()
        videoPrefs.edit()
            .remove("app_instance_id")
            .commit()
    }

    // Names the launch, sign-in, payment and notification code uses (h2-start-auth)

    /** The video settings file (initial_setup_completed, donation_reminder_shown, ...). */
    val prefs: SharedPreferences
        get() = videoPrefs

    /** The payment cache, where AuthCoordinator keeps pending orders per plan. */
    val sharedPreferences: SharedPreferences
        get() = paymentCache

    /** The payment cache (AccountFragment reads the cached entitlement from it). */
    fun getPaymentPreferences(): SharedPreferences = paymentCache

    /** The companion's normalizeSource and getLastSourceKey under the names FeedbackActivity calls. */
    fun normalizeSource(source: String): String = Companion.normalizeSource(source)

    /**
     * Same as getLastSourceKey: null for a blank stored source.
     */
    fun lastSourceKey(): String? = getLastSourceKey()

    /** isTvDevice() as a property (AccountFragment). */
    val isTvDevice: Boolean
        /**
         * The JVM name avoids a clash with the isTvDevice() method, which would otherwise compile
         * to the same signature.
         */
        @JvmName("isTvDeviceProperty") get() = isTvDevice()

    /**
     * Returns "tv", "mobile" or whatever non-auto value is stored.
     */
    fun getDeviceMode(): String = getDisplayMode()

    /**
     * Returns the raw last source, not the normalized key.
     */
    fun getSelectedModelName(): String = getLastSource()

    // Names the home screens use (h3-home)
    @get:JvmName("displayModeValue")
    val displayMode: String
        get() = getDisplayMode()

    /**
     * Needs no JvmName, unlike displayMode, because its getter name does not collide with
     * getDisplayMode().
     */
    val currentDisplayMode: String
        get() = getDisplayMode()

    // Name the favorite screen uses
    @get:JvmName("tvGridSpanValue")
    val tvGridSpan: Int
        get() = getTvGridSpan()

    /**
     * Renamed on the JVM because the default getter would collide with getLastSource().
     */
    @get:JvmName("lastSourceValue")
    val lastSource: String
        get() = getLastSource()

    /**
     * Also clears the payment entitlement and every pending order.
     */
    fun clearUserSession() = clearAuthState()

    /**
     * Passing null or an unauthenticated value signs the user out.
     */
    fun saveCurrentUser(data: AuthCurrentUserData?) = saveAuthUser(data)

    /**
     * Reflects only the user_authenticated flag, not whether any profile fields are present.
     */
    fun hasCachedUserProfile(): Boolean = getCurrentUser().isAuthenticated

    /**
     * Both dismiss aliases set the same single flag; nothing tells a dismissal apart from "don't
     * ask".
     */
    fun dismissNotificationPermissionPrompt() = markNotificationPermissionPrompted()

    fun setNotifPermDismissDontAsk() = markNotificationPermissionPrompted()

    /**
     * Null or non-positive values clear the sync stamp.
     */
    fun storeAccountStatusTtl(cacheTtlSeconds: Int?) = markAccountStatusSynced(cacheTtlSeconds)

    /**
     * Switches from the device key to the user key when a user signs in.
     */
    fun getPaymentOwnerKey(): String = ownerKey()

    /**
     * The plan id is used as the key suffix, the same way pendingPaymentOrderKey builds it.
     */
    fun clearPendingPaymentOrders(planId: String?) = clearPendingOrders(planId)

    // Names the search screen uses (h7-search-account-settings)
    fun isSourceEnabled(modelId: String): Boolean = isModelEnabled(modelId)

    /**
     * Stores the source without normalizing it.
     */
    fun setLastSource(source: String) = saveLastSource(source)

    /**
     * contentType chooses which recent list, through recentSourcesKey.
     */
    fun addRecentSource(contentType: String, source: String) = addRecentQuery(contentType, source)

    /** Premium sources stay locked unless the backend granted streaming access. */
    fun isPremium(): Boolean = hasStreamingAccess()

    companion object {
        // Shared by every instance, so it serializes getAppInstanceId across the whole process.
        private val LOCK = Any()
        // The key getTvGridSpan reads.
        const val KEY_TV_GRID_SPAN = "tv_grid_span"

        // Runs of characters outside [a-z0-9] become "_" with edge underscores trimmed, so "My
        // Source 2" gives "my_source_2". Unlike recentSourcesKey, an empty result stays empty.
        fun normalizeSource(source: String): String {
            val rawSource = source.trim()
            val normalizedSource = rawSource.lowercase()
            return when {
                normalizedSource == "Dramabox".lowercase() -> {
                    "dramabox"
                }
                normalizedSource == "Dramawave".lowercase() -> {
                    "dramawave"
                }
                else -> rawSource.lowercase()
                    .replace(Pattern.compile("[^a-z0-9]+").toRegex(), "_")
                    .trim('_')
            }
        }

        /** Key of a plan's pending order in the payment cache, as pendingOrderKey builds it. */
        fun pendingPaymentOrderKey(planId: String): String = "payment_pending_order_" + planId.trim()

        // Applied on every read and write of the model sets, so " ModelA " and "modela" count as
        // the same id.
        fun normalizeModelId(modelId: String): String {
            return modelId.trim().lowercase()
        }
    }
}
