/*
 * Turns seek bar progress into a grid column count, shows it in the settings label and saves it
 * under tv_grid_span, ignoring touch start and stop.
 */
package y6

import com.lordedex.app.ui.settings.SettingsActivity

import android.widget.SeekBar
import com.lordedex.app.binding.SettingsContentBinding

class GridSpanListener(
    private val activity: SettingsActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The progress is offset by five, so 0 gives 5 columns and 3 gives 8; fromUser is not
        // checked, so changes made in code are saved too.
        val span = progress + 5

        (activity.binding.p as SettingsContentBinding).gridSpanLabel.text = "Jumlah Kolom Grid: $span"
        activity.preferenceManager.videoPrefs.edit().putInt("tv_grid_span", span).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
