/*
 * Pushes edited search text into a HomeFragment (kind 2) or a SearchActivity (any other kind) and
 * asks it to refresh its source list.
 */
package app.ui.listeners2

import android.text.Editable
import android.text.TextWatcher
import app.tv.ui.HomeFragment
import com.lordedex.app.ui.search.SearchActivity

/**
 * Both kinds act in afterTextChanged. (PHONE_SEGMENTATION and SPOILER_DETECTOR were material
 * TextInputLayout and appcompat SearchView internals on private state, and are left out.)
 */
class TaggedTextWatcher(
    private val kind: Int,
    private val target: Any,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            SEARCH_FILTER -> {
                target as HomeFragment
                val query = s?.toString().orEmpty()
                // Comparing first skips the refresh when the text is set to what is already
                // stored; a null Editable counts as empty text.
                if (target.searchQuery != query) {
            target.searchQuery = query
            target.updateSourceDrawerList()
        }
            }

            else -> {
                target as SearchActivity
                val query = s?.toString().orEmpty()
                // The same guard applies to the activity's source filter.
                if (target.sourceFilterQuery != query) {
            target.sourceFilterQuery = query
            target.refreshSourceDrawer()
        }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            else -> return
        }
    }

    private companion object {
        const val SEARCH_FILTER = 2
    }
}
