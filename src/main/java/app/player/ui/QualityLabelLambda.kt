/*
 * Shows and applies the quality of one stream picked by its index. The argument must be an Int
 * index into streams. Both modes derive a height, update the label, pick a URL and pass them to
 * QualitySelector.onQualitySelected, which saves the choice and plays it. The modes differ only in
 * label text: mode 0 adds a "p" to bare numbers, while other modes pass the quality unchanged.
 */
package app.player.ui

import android.widget.TextView
import com.lordedex.app.data.model.UnifiedStream

/** Shows the quality of the stream at the chosen index and hands it to [selector]. */
class QualityLabelLambda(
        val streams: List<UnifiedStream>,
        val labelView: TextView?,
        val selector: QualitySelector,
        val mode: Int,
) : (Any?) -> Any? {

        override fun invoke(p0: Any?): Any? {
                var curQualityLabel = "Default"

                when (mode) {
                        0 -> {
                                val stream: UnifiedStream = streams[p0 as Int]
                                // The height falls back to 0 when quality is null or cannot be
                                // parsed, and onQualitySelected treats 0 as no height.
                                val height = stream.quality?.let { parseHeight(it) } ?: 0

                                labelView?.let {
                                        stream.quality?.let { q ->
                                                // Bare numbers get a "p" suffix, labels with letters are kept.
                                                curQualityLabel =
                                                        if (q.any { c -> c.isLetter() }) q.trim()
                                                        else "${q.trim()}p"
                                        }
                                        // A null quality leaves "Default", which
                                        // formatQualityLabel shows as "AUTO". A quality of "720"
                                        // becomes "720p" here and then "720P" on screen.
                                        it.setText(formatQualityLabel(curQualityLabel))
                                }

                                // DASH streams play their first video URL when there is one. A
                                // null result becomes an empty string, which the selector takes as
                                // no URL and answers by replaying by height.
                                val targetUrl =
                                        (if (stream.format == "dash")
                                                stream.video?.firstOrNull() ?: stream.url
                                        else stream.url)
                                                ?: ""
                                selector.onQualitySelected(targetUrl, height, stream)
                        }
                        else -> {
                                val stream: UnifiedStream = streams[p0 as Int]
                                val height = stream.quality?.let { parseHeight(it) } ?: 0

                                labelView?.let {
                                        // The raw quality is formatted here, so "720" still shows
                                        // as "720P" without the added suffix.
                                        val labelText = stream.quality ?: curQualityLabel
                                        it.setText(formatQualityLabel(labelText))
                                }

                                val targetUrl =
                                        (if (stream.format == "dash")
                                                stream.video?.firstOrNull() ?: stream.url
                                        else stream.url)
                                                ?: ""
                                selector.onQualitySelected(targetUrl, height, stream)
                        }
                }
                return Unit
        }
}
