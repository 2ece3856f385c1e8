/*
 * Implements one function value whose behaviour is chosen by `id`, casting the captured
 * `instance`, `extra` and the argument `p1` to the types each case needs. A mismatched combination
 * fails with `ClassCastException`. Case 0 maps a `ResolveInfo` to a `DetectedApp` when it matches
 * a known capture tool, case 2 labels one track of a media3 track group, case 3 refreshes a
 * `DownloadFragment`, and every other id moves focus across home-header chips.
 */
package app.auth

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.tv.ui.DownloadFragment
import app.tv.ui.HomeHeaderAdapter
import app.tv.ui.HomeHeaderViewHolder
import app.player2.VideoPlayerManager
import com.lordedex.app.R
import androidx.media3.common.Tracks.Group
import java.util.Locale

class LambdaAdapter(
    private val instance: Any,
    private val id: Int,
    private val extra: Any
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (id) {
            0 -> {
                val context = instance as Context
                val packageManager = extra as PackageManager
                val resolveInfo = p1 as ResolveInfo
                val pkg = resolveInfo.activityInfo?.packageName.orEmpty()
                // Entries without a package, and entries for this app's own package, yield null.
                if (pkg.isBlank() || pkg == context.packageName) return null
                
                val label = resolveInfo.loadLabel(packageManager)?.toString()?.trim().orEmpty()
                val lowerPkg = pkg.lowercase(Locale.US)
                val lowerLabel = label.lowercase(Locale.US)

                // A tool matches on an exact package, on a prefix entry found anywhere in the
                // package, or on a label keyword. Package and label are lowercased with
                // `Locale.US` first, so only lowercase registry entries can match.
                val isCapture = CaptureToolRegistry.KNOWN_CAPTURE_TOOLS.any { tool ->
                    lowerPkg in tool.packages || tool.packagePrefixes.any { lowerPkg.contains(it) } ||
                        tool.nameKeywords.any { lowerLabel.contains(it) }
                }
                if (!isCapture) return null

                // A blank label falls back to the package name, which is known to be non-blank
                // here.
                val normalizedLabel = label.ifBlank { pkg }
                return DetectedApp(pkg, normalizedLabel)
            }
            2 -> {
                val mappedTrackInfo = instance as Group
                val player = extra as VideoPlayerManager
                val info = mappedTrackInfo.getTrackFormat(p1 as Int)
                val resolution = "${info.width}x${info.height}"
                // Support is asked first without, then with, allowance for exceeding capabilities,
                // which separates fully supported tracks from those playable only beyond declared
                // limits.
                val support = when {
                    mappedTrackInfo.isTrackSupported(p1, false) -> "supported"
                    mappedTrackInfo.isTrackSupported(p1, true) -> "exceeds"
                    else -> "unsupported"
                }
                // Selection wins over support: a selected 1920x1080 track gives
                // "1920x1080:selected", while an unselected unsupported one gives
                // "1920x1080:unsupported".
                return if (mappedTrackInfo.isTrackSelected(p1)) "$resolution:selected" else "$resolution:$support"
            }

            3 -> {
                val fragment = instance as DownloadFragment
                val view = extra as View
                fragment.renderDownloads()
                fragment.updateStorageInfo(view)
                return Unit
            }

            else -> {
                val holder = instance as HomeHeaderViewHolder
                val adapter = extra as HomeHeaderAdapter
                val source = p1 as View
                // Focus goes to the chip closest to the source view's horizontal centre; if no
                // chip takes focus, the adapter's rail provider supplies the result.
                val center = HomeHeaderViewHolder.centerX(source)
                val chips = holder.binding.badgeView as RecyclerView
                val next = HomeHeaderViewHolder.findClosestFocusable(chips, center, R.id.tv_category_chip)
                if (next?.requestFocus() == true) return true
                return adapter.railProvider(source)
            }
        }
    }
}
