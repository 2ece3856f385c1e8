/*
 * Handles a click in the subtitle-style dialog, with mode picking the action. In mode 0 it writes
 * the choices held in the shared Ref cells to preferences, then calls onChanged and dismisses the
 * dialog. Every other mode hands the same arguments to PlayerTrackDialogs.saveSubtitleStyle.
 */
package app.player.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import kotlin.jvm.internal.Ref

class SubtitleDialogClickListener(
    private val preferences: SharedPreferences,
    private val settings: PlayerTrackDialogs,
    private val subSizeRef: Ref.IntRef,
    private val subBgRef: Ref.IntRef,
    private val subBoldRef: Ref.BooleanRef,
    private val subHeightRef: Ref.IntRef,
    private val outlineSizeRef: Ref.IntRef,
    private val subColorRef: Ref.IntRef,
    private val dialog: Dialog,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // Size and height are stored as floats looked up by index in the settings arrays,
                // so an index outside them throws before anything is saved. With apply(), the
                // in-memory preferences already hold the new values when onChanged runs.
                preferences.edit()
                    .putFloat("sub_size", settings.sizeValues[subSizeRef.element])
                    .putInt("sub_bg", subBgRef.element)
                    .putBoolean("sub_bold", subBoldRef.element)
                    .putFloat("sub_height", settings.subtitleHeightValues[subHeightRef.element])
                    .putInt("sub_outline_size", outlineSizeRef.element)
                    .putInt("sub_color", subColorRef.element)
                    .apply()
                settings.onChanged()
                dialog.dismiss()
            }
            1 -> PlayerTrackDialogs.saveSubtitleStyle(preferences, settings, subSizeRef, subBgRef, subBoldRef, subHeightRef, outlineSizeRef, subColorRef, dialog)
            else -> PlayerTrackDialogs.saveSubtitleStyle(preferences, settings, subSizeRef, subBgRef, subBoldRef, subHeightRef, outlineSizeRef, subColorRef, dialog)
        }
    }
}
