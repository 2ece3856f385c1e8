/*
 * Moves focus when run: kind 0 focuses the home list child nearest offset, or the list itself if
 * that fails; any other kind focuses the owner's child at offset, if there is one.
 */
package app.tv.ui

class FocusRunnable(
    private val owner: HomeFragment,
    private val offset: Float,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val binding = owner.binding!!
                val focusableView = HomeFragment.findFocusableChildNear(binding.recyclerView, offset, null)
                val focused = focusableView?.requestFocus() ?: false
                if (!focused) {
                    owner.binding!!.recyclerView.requestFocus()
                }
            }

            else -> {
                owner.findFocusableChildAt(offset)?.requestFocus()
            }
        }
    }
}
