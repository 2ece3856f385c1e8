package app.player2

import android.os.Build
import android.util.Log
import com.lordedex.app.data.model.isMaintenance
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import g2.e0_2
import g2.q_2
import g2.t_2
import g2.v_2
import g2.y_2
import java.util.HashMap
import java.util.UUID
import q8.i_2
import v8.g_2

class DrmAndChipCallback(val delegate: Any, val allowFallback: Boolean) : t_2, i_2 {
    override fun c(requestedScheme: UUID): v_2 {
        // The delegate must be a PlayerDrmConfig here and a SearchActivity in l; any other type
        // throws ClassCastException.
        val settings = delegate as PlayerDrmConfig
        try {
            val provider = y_2.a(requestedScheme)
            // The security level override is applied before the service certificate.
            settings.widevineSecurityLevelOverride?.let { securityLevel ->
                provider.p.setPropertyString("securityLevel", securityLevel)
                Log.w("PlayerDRM", "Applying Widevine security level override=$securityLevel for ${Build.MANUFACTURER} ${Build.MODEL}")
            }
            DrmHelper.applyServiceCertificate(settings, provider)
            return provider
        } catch (e: e0_2) {
            Log.e("PlayerDRM", "Failed to instantiate DRM provider for scheme=$requestedScheme", e)
            // Without fallback a provider failure is rethrown as IllegalStateException; with
            // fallback q_2(0) is returned instead.
            return if (!allowFallback) {
                throw IllegalStateException("DRM provider is unavailable for scheme=$requestedScheme", e)
            } else {
                q_2(0)
            }
        }
    }

    override fun l(group: ChipGroup, pendingCheckIds: ArrayList<Int>) {
        val activity = delegate as SearchActivity
        // Callbacks caused by the programmatic reselection below arrive while applyingFilters is
        // true and only refresh chip states.
        if (activity.applyingFilters || pendingCheckIds.isEmpty()) {
            activity.refreshChipStates()
            return
        }
        val previousState = activity.lastCheckedChipId
        val newState = pendingCheckIds.first()
        var newLimit: String? = activity.getChipTag(previousState)
        val chip = group.findViewById<Chip>(newState)
        val chipTag = chip?.tag
        var targetTag = chipTag as? String
        if (targetTag == null) {
            // Chips without a String tag use fallbackSource; if that is null too, the callback
            // returns without refreshing chips.
            targetTag = activity.fallbackSource ?: return
        }
        val selectedChip = activity.chipStateById[newState]
        if (selectedChip != null && selectedChip.isMaintenance) {
            activity.setNoticeText("${selectedChip.name} sedang maintenance.")
            // Revert to the previous chip, then defaultChipId, then findDefaultChipId, skipping
            // any equal to newState; -1 means nothing to revert to.
            var targetState = -1
            if (activity.isChipPresent(previousState) && previousState != newState) {
                targetState = previousState
            } else if (activity.isChipPresent(activity.defaultChipId) && activity.defaultChipId != newState) {
                targetState = activity.defaultChipId
            } else if (activity.findDefaultChipId() != newState) {
                targetState = activity.findDefaultChipId()
            }
            if (targetState != -1) {
                // Move the selection back without handling the resulting callback.
                activity.applyingFilters = true
                val tracker = group.v
                val state = (tracker.c as HashMap<Int?, *>)[targetState] as g_2?
                if (state != null && tracker.a(state)) {
                    tracker.d()
                }
                activity.applyingFilters = false
            }
            activity.refreshChipStates()
        } else {
            activity.setNoticeText(null)
            activity.lastCheckedChipId = newState
            if (selectedChip != null) {
                activity.filterBarVisible(selectedChip)
            }
            if (!allowFallback) {
                activity.resetFilters()
                activity.applyFilters()
            } else if (activity.drawerOpen) {
                activity.applyFilters()
            }
            val rawQuery = activity.binding.searchView.getQuery()
            var currentQuery: String = rawQuery?.toString()?.trim()?.toString() ?: ""
            if (!SearchActivity.isAllSourcesQuery(targetTag)) {
                val orDefault = activity.currentState
                val contentType = selectedChip?.let { SearchActivity.toContentType(it) }
                val typeLimit = contentType?.let { orDefault["all:${it.key}"] } ?: orDefault["all"]
                val resolvedTypeLimit = typeLimit ?: 1
                val tagLimit = orDefault[targetTag]
                // Raise the source's limit to at least the type limit, missing values counting as
                // 1: type limit 3 with no source entry stores 3.
                if ((tagLimit ?: 1) < resolvedTypeLimit) {
                    orDefault[targetTag] = resolvedTypeLimit
                }
            }
            // The query is only saved, not searched, when fallback is allowed, the query is
            // non-empty and all three collections are empty.
            if (!allowFallback || currentQuery.length <= 0 || !activity.currentState.isEmpty() || !activity.selectedFilters.isEmpty() || !activity.focusSearchOrResults.isEmpty()) {
                activity.refreshResults()
                if (!currentQuery.isBlank() && !SearchActivity.isAllSourcesQuery(targetTag)) {
                    if (newLimit != null && !newLimit.isBlank() && !SearchActivity.isAllSourcesQuery(newLimit)) {
                        val prevTag = newLimit
                        if (!prevTag.equals(targetTag, ignoreCase = true)) {
                            var alreadyHasSource = false
                            for (video in activity.displayedVideos) {
                                if (video.source.equals(targetTag, ignoreCase = true)) {
                                    alreadyHasSource = true
                                    break
                                }
                            }
                            // A new search starts only when switching between two specific sources
                            // and no displayed video already comes from the target source.
                            if (!alreadyHasSource) {
                                activity.startSearch(1, currentQuery)
                            } else {
                                activity.refreshChipStates()
                                return
                            }
                        }
                    }
                }
                activity.refreshChipStates()
            } else {
                activity.saveQuery(currentQuery)
                activity.refreshChipStates()
            }
        }
    }
}
