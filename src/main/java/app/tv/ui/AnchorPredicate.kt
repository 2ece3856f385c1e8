/*
 * Attempts a focus move for a header row and reports whether focus landed, acting as a function
 * from an anchor view to Boolean. The integer mode fixed at construction picks the strategy. Each
 * mode calls one of HomeHeaderViewHolder's focus helpers or requests focus on the binding root,
 * and unknown modes run a three-step fallback chain.
 */
package app.tv.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

class AnchorPredicate(private val menu: HomeHeaderViewHolder, private val mode: Int) : (View) -> Boolean {

    override fun invoke(anchor: View): Boolean {
        var z = false
        // Mode table: 0 restoreFocus; 1 and 4 focusSourceOrFallback; 3 and 5 focus the root; 2
        // tries the selected category, then restoreFocus; any other value tries the selected
        // category, then the source, then a category request.
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    if (mode != 3) {
                        if (mode != 4) {
                            if (mode != 5) {
                                // The && short-circuits, so focusSelectedCategory is only tried
                                // while the category container is VISIBLE (0). A hidden or gone
                                // container skips to the fallback.
                                if ((menu.binding.categoryContainer as LinearLayout).visibility == 0 && menu.focusSelectedCategory()) {
                                    z = true
                                } else if (!menu.focusSourceOrFallback(anchor)) {
                                    // Reached only when both the selected category and the source
                                    // focus failed, and its result becomes the answer.
                                    z = menu.requestCategoryFocus(anchor)
                                } else {
                                    z = true
                                }
                            } else {
                                // root resolves to thumbnailBox through the extension property at
                                // the end of this file.
                                z = (menu.binding.root as FrameLayout).requestFocus()
                            }
                        } else {
                            z = menu.focusSourceOrFallback(anchor)
                        }
                    } else {
                        z = (menu.binding.root as FrameLayout).requestFocus()
                    }
                } else {
                    if ((menu.binding.categoryContainer as LinearLayout).visibility == 0 && menu.focusSelectedCategory()) {
                        z = true
                    } else {
                        z = menu.restoreFocus(anchor)
                    }
                }
            } else {
                z = menu.focusSourceOrFallback(anchor)
            }
        } else {
            z = menu.restoreFocus(anchor)
        }
        return z
    }
}

// The header row's views under their first-commit names: the source-rail card and the content-type shell.
private val app.binding.CardItemBinding.root get() = thumbnailBox
private val app.binding.CardItemBinding.categoryContainer get() = infoBox
