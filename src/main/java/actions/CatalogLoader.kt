package actions

import android.util.Log
import android.view.View
import com.lordedex.app.data.model.StreamingModel
import com.lordedex.app.ui.search.SearchActivity
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * Loads the source catalog into the search screen: models, content type tabs and filter chips.
 * The query the screen was opened with runs once the chips exist.
 */
fun CatalogLoader(activity: SearchActivity, tv: Boolean): suspend CoroutineScope.() -> Unit = load@{
    val catalog = try {
        activity.searchRepository.loadCatalog()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("SearchActivity", "Unable to load search sources", e)
        activity.showSourceNotice("Gagal memuat provider.")
        return@load
    }
    activity.catalog = catalog
    activity.models = catalog.models
    val enabled = catalog.models.filterTo(ArrayList<StreamingModel>()) {
        activity.preferenceManager.isModelEnabled(it.id)
    }
    val types = activity.availableContentTypes(enabled)
    activity.contentTypes = types
    activity.selectedContentType = activity.resolveContentType(enabled, activity.selectedContentType)
    // catalogReady stays false until the end, so the tab listener only restyles during the
    // programmatic selection below.
    activity.bindContentTypeTabs(types)
    val index = types.indexOf(activity.selectedContentType)
    if (index >= 0) {
        activity.binding.tabSearchContentTypeLayout.getTabAt(index)?.select()
    }
    activity.binding.cardSearchContentTypeShell.visibility = if (types.isNotEmpty()) View.VISIBLE else View.GONE
    activity.refreshContentTypeTabStyles()
    // Without any known content type the chips are built from all enabled sources.
    if (activity.selectedContentType != null) {
        activity.rebuildFilterChipsForType()
        if (!tv) {
            activity.bindSourceShortcuts()
        }
    } else {
        activity.rebuildFilterChips()
    }
    activity.catalogReady = true
    val query = activity.initialQuery
    if (query != null) {
        activity.submitQuery(query)
    }
}
