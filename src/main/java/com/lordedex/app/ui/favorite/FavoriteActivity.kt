package com.lordedex.app.ui.favorite

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.download.FavoritesStore
import app.ui.favorite.FavoriteFragment
import com.lordedex.app.R

/**
 * Favorites on a phone: hosts the same FavoriteFragment as the TV shell, which handles its phone
 * layout itself.
 */
class FavoriteActivity : AppCompatActivity() {

    val repository: FavoritesStore by lazy { FavoritesStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, FavoriteFragment(), "FAVORITE_FRAGMENT")
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // The fragment wires its back arrow only on TV; on a phone the arrow closes this screen.
        findViewById<View>(R.id.tvBack)?.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /** Reloads the fragment's list from the store; it also shows the empty state. */
    fun refreshList() {
        (supportFragmentManager.findFragmentById(android.R.id.content) as? FavoriteFragment)?.updateContent()
    }

    fun updateEmptyState() = refreshList()

    companion object {
        const val STABLE = 0
    }
}
