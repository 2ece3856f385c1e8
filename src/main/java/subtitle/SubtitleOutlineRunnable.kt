package subtitle

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.SubtitleView
import app.player.ui.PlayerUiController

/**
 * Sets the outline width of the cues drawn by the player's SubtitleView. Media3 draws outlined
 * cues with a fixed stroke, so the width is written into each cue painter of its canvas output.
 */
class SubtitleOutlineRunnable(
    private val controller: PlayerUiController,
    private val subtitleView: SubtitleView,
    private val outlineWidthPx: Float
) : Runnable {

    override fun run() {
        if (!controller.activity.isFinishing) {
            applyTo(subtitleView)
            subtitleView.invalidate()
        }
    }

    private fun applyTo(view: View) {
        try {
            val paintersField = view.javaClass.declaredFields.firstOrNull { it.name == "painters" }
            if (paintersField != null) {
                paintersField.isAccessible = true
                (paintersField.get(view) as? List<*>)?.forEach { painter ->
                    val field = painter?.javaClass?.declaredFields?.firstOrNull { it.name == "outlineWidth" } ?: return@forEach
                    field.isAccessible = true
                    field.setFloat(painter, outlineWidthPx)
                }
                view.invalidate()
            }
        } catch (e: Exception) {
            Log.w("SubtitleOutline", "Outline width not applied", e)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) applyTo(view.getChildAt(i))
        }
    }
}
