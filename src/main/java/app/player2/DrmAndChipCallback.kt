/*
 * Serves two roles, and the type of delegate chooses which one applies. As a Media3 ExoMediaDrm
 * provider it reads a PlayerDrmConfig, and as a ChipGroup listener it drives a SearchActivity's
 * source filter. Each method casts delegate to its own type, so an instance works only in the role
 * its delegate matches, and the other method throws ClassCastException. In the DRM role,
 * allowFallback permits a DummyExoMediaDrm fallback. In the chip role, it decides whether
 * shortcuts are rebound on every selection and whether a search with no prior state is submitted
 * fresh.
 */
package app.player2

import android.os.Build
import android.util.Log
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm.Provider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import com.google.android.material.chip.ChipGroup.OnCheckedStateChangeListener
import java.util.UUID

class DrmAndChipCallback(val delegate: Any, val allowFallback: Boolean) : Provider, OnCheckedStateChangeListener {
    override fun acquireExoMediaDrm(requestedScheme: UUID): ExoMediaDrm {
        val settings = delegate as PlayerDrmConfig
        try {
            // Throws UnsupportedDrmException when the device does not support the requested
            // scheme, and the catch below handles it.
            val provider = FrameworkMediaDrm.newInstance(requestedScheme)
            settings.widevineSecurityLevelOverride?.let { securityLevel ->
                provider.setPropertyString("securityLevel", securityLevel)
                Log.w("PlayerDRM", "Applying Widevine security level override=$securityLevel for ${Build.MANUFACTURER} ${Build.MODEL}")
            }
            DrmHelper.applyServiceCertificate(settings, provider)
            return provider
        } catch (e: UnsupportedDrmException) {
            Log.e("PlayerDRM", "Failed to instantiate DRM provider for scheme=$requestedScheme", e)
            // Without fallback, protected playback fails with an IllegalStateException; with
            // fallback, a DummyExoMediaDrm is returned instead of a real provider.
            return if (!allowFallback) {
                throw IllegalStateException("DRM provider is unavailable for scheme=$requestedScheme", e)
            } else {
                DummyExoMediaDrm()
            }
        }
    }

    override fun onCheckedChanged(group: ChipGroup, pendingCheckIds: List<Int>) {
        val activity = delegate as SearchActivity
        // Callbacks caused by the programmatic reselection below arrive while isCheckingProgrammatically is
        // true and only refresh chip states.
        if (activity.isCheckingProgrammatically || pendingCheckIds.isEmpty()) {
            activity.refreshFilterChipStyles()
            return
        }
        // The previous id is read before lastCheckedChipId is overwritten below, and its key
        // (newLimit) later shows whether the user moved between two specific sources.
        val previousState = activity.lastCheckedChipId
        // Only the first checked id is handled.
        val newState = pendingCheckIds.first()
        var newLimit: String? = activity.chipKey(previousState)
        val chip = group.findViewById<Chip>(newState)
        val chipTag = chip?.tag
        var targetTag = chipTag as? String
        if (targetTag == null) {
            // Chips without a String tag use the current source key; if that is null too, the callback
            // returns without refreshing chips.
            targetTag = activity.currentSourceKey() ?: return
        }
        // Model for the newly checked chip, or null; a null model skips both the maintenance check
        // and rememberSource.
        val selectedChip = activity.chipModels[newState]
        if (selectedChip != null && selectedChip.isMaintenance()) {
            activity.showSourceNotice("${selectedChip.name} sedang maintenance.")
            // Revert to the previous chip, then allChipId, then resolveDefaultChipId, skipping
            // any equal to newState; -1 means nothing to revert to.
            var targetState = -1
            // Example: if previous chip 3 is still present and new chip 5 is under maintenance,
            // the group is checked back to 3.
            if (activity.isChipPresent(previousState) && previousState != newState) {
                targetState = previousState
            } else if (activity.isChipPresent(activity.defaultChipId) && activity.defaultChipId != newState) {
                targetState = activity.defaultChipId
            } else if (activity.findDefaultChipId() != newState) {
                targetState = activity.findDefaultChipId()
            }
            if (targetState != -1) {
                // Move the selection back without handling the resulting callback.
                activity.isCheckingProgrammatically = true
                group.check(targetState)
                activity.isCheckingProgrammatically = false
            }
            activity.refreshFilterChipStyles()
        } else {
            // Clears any maintenance notice before committing the new chip as the last checked
            // one.
            activity.showSourceNotice(null)
            activity.lastCheckedChipId = newState
            if (selectedChip != null) {
                activity.rememberSource(selectedChip)
            }
            // With fallback allowed, the drawer is refreshed only while it is open, and shortcuts
            // are not rebound.
            if (!allowFallback) {
                activity.bindSourceShortcuts()
                activity.refreshSourceDrawer()
            } else if (activity.drawerOpen) {
                activity.refreshSourceDrawer()
            }
            val rawQuery = activity.binding.searchView.getQuery()
            // A null query becomes the empty string, and surrounding whitespace is dropped before
            // the length and blank checks.
            var currentQuery: String = rawQuery?.toString()?.trim()?.toString() ?: ""
            // For a specific source, raises its loaded page count to at least that of the matching
            // all-sources bucket, keyed "all:<content type key>" or plain "all", where a missing
            // count counts as 1. Example: "all" = 3 and the tag has 1, so the tag is set to 3.
            // With an empty map nothing is written, so the emptiness check below still sees it
            // empty.
            if (!activity.isAllSourcesKey(targetTag)) {
                val orDefault = activity.loadedPages
                val contentType = selectedChip?.let { activity.contentTypeOf(it) }
                val typeLimit = contentType?.let { orDefault["all:${it.key}"] } ?: orDefault["all"]
                val resolvedTypeLimit = typeLimit ?: 1
                val tagLimit = orDefault[targetTag]
                if ((tagLimit ?: 1) < resolvedTypeLimit) {
                    orDefault[targetTag] = resolvedTypeLimit
                }
            }
            // The else branch runs only when fallback is allowed, the query is non-empty, and
            // there are no loaded pages, finished sources or results; in that case the query is
            // submitted as a new search.
            if (!allowFallback || currentQuery.length <= 0 || !activity.loadedPages.isEmpty() || !activity.finishedSources.isEmpty() || !activity.searchResults.isEmpty()) {
                activity.applyResultFilter()
                if (!currentQuery.isBlank() && !activity.isAllSourcesKey(targetTag)) {
                    // Page 1 is reloaded only when moving from one specific source to a different
                    // one (compared case-insensitively) and no visible result already comes from
                    // the new source.
                    if (newLimit != null && !newLimit.isBlank() && !activity.isAllSourcesKey(newLimit)) {
                        val prevTag = newLimit
                        if (!prevTag.equals(targetTag, ignoreCase = true)) {
                            var alreadyHasSource = false
                            for (video in activity.visibleResults) {
                                if (video.source.equals(targetTag, ignoreCase = true)) {
                                    alreadyHasSource = true
                                    break
                                }
                            }
                            if (!alreadyHasSource) {
                                activity.loadSearch(1, currentQuery)
                            } else {
                                activity.refreshFilterChipStyles()
                                // Returns early because the styles were just refreshed, which
                                // skips the refresh at the end.
                                return
                            }
                        }
                    }
                }
                activity.refreshFilterChipStyles()
            } else {
                activity.submitQuery(currentQuery)
                activity.refreshFilterChipStyles()
            }
        }
    }
}
