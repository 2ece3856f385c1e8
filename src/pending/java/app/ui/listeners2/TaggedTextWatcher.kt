package app.ui.listeners2

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.SearchView
import app.tv.ui.HomeFragment
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.textfield.TextInputLayout

/**
 * Only SPOILER_DETECTOR acts in onTextChanged; the other kinds act in afterTextChanged.
 */
class TaggedTextWatcher(
    private val kind: Int,
    private val target: Any,
) : TextWatcher {
    /**
     * Null text is treated as an empty query in both search branches.
     */
    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            SEARCH_FILTER -> {
                target as HomeFragment
                val query = s?.toString().orEmpty()
                // The drawer list is rebuilt only when the query actually changed.
                if (target.searchQuery != query) {
            target.searchQuery = query
            target.updateSourceDrawerList()
        }
            }

            // Handled in onTextChanged, so nothing is left to do afterwards.
            SPOILER_DETECTOR -> Unit

            PHONE_SEGMENTATION -> {
                target as TextInputLayout
                val isVisible = !target.N0
        target.u(isVisible, false)
        if (target.y) {
            target.n(s)
        }
        if (target.G) {
            target.v(s)
        }
            }

            else -> {
                target as SearchActivity
                val query = s?.toString().orEmpty()
                // Same changed-only check as SEARCH_FILTER before refreshing.
                if (target.hasAllSourcesOption != query) {
            target.hasAllSourcesOption = query
            target.lazyUnselectedColor()
        }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            SPOILER_DETECTOR -> {
                (target as SearchView).let { searchView ->
            searchView.o0 = searchView.D.text
            val isEmpty = TextUtils.isEmpty(searchView.o0)
            searchView.w(!isEmpty)
            var newVisibility = View.GONE
            if (searchView.m0 && !searchView.f0 && isEmpty) {
                searchView.I.visibility = View.GONE
                newVisibility = View.VISIBLE
            }
            searchView.K.visibility = newVisibility
            searchView.s()
            searchView.v()
            if (searchView.b0 != null && !TextUtils.equals(s, searchView.n0)) {
                s.toString()
            }
            // Stored so the next change can be compared with this text.
            searchView.n0 = s.toString()
        }
            }

            else -> return
        }
    }

    private companion object {
        const val PHONE_SEGMENTATION = 0
        const val SPOILER_DETECTOR = 1
        const val SEARCH_FILTER = 2
    }
}
