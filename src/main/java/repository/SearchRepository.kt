package repository

import com.lordedex.app.ui.search.SearchActivity

// The search screen's data access (app.download), under the names SearchActivity uses.

typealias SearchRepository = app.download.ServerRepository
typealias SourceMaintenanceError = app.download.PlaybackException
typealias SourceRequestError = app.download.PremiumAccessException

/** One page of search results into the screen (app.download.searchPageLoader). */
fun SearchPageLoader(activity: SearchActivity, page: Int, query: String) = app.download.searchPageLoader(activity, page, query)
