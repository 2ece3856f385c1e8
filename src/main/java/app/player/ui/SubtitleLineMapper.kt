/*
 * Acts as a one-argument function that maps one subtitle item, with the operation chosen by kind.
 * Kinds 0, 1 and 2 take a timing line and a regex whose groups 1 to 4 hold the prefix, start time,
 * end time and suffix; both times are shifted by amount through PlayerActivity's helpers and the
 * line is rebuilt. Any other kind takes an ASS dialogue and returns its style's font size divided
 * by amount, or null.
 */
package app.player.ui

import app.player2.AssSubtitleCanvas
import com.lordedex.app.ui.player.PlayerActivity
import app.player2.AssDialogue
import app.player2.AssStyle
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Tipos 0 a 2 deslocam os tempos de uma linha de legenda SRT, VTT ou ASS;
 * o tipo 3 devolve o tamanho do estilo de um diálogo ASS dividido pelo valor dado.
 */
class SubtitleLineMapper private constructor(
    private val kind: Int,
    private val target: Any,
    private val amount: Int
) : (Any?) -> Any? {

    /**
     * Builds kind 3 with the style map as target; the canvas argument is not kept.
     */
    constructor(canvas: AssSubtitleCanvas, styles: LinkedHashMap<String, AssStyle>, divisor: Int) :
        this(3, styles, divisor)

    /**
     * Stores the regex and shift amount for the given kind; the activity argument is not kept.
     */
    constructor(pattern: Regex, activity: PlayerActivity, amount: Int, kind: Int) :
        this(kind, pattern, amount)

    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                val line = input as String
                // A line that does not match, or whose times fail to parse, is returned unchanged.
                val match = (target as Regex).matchEntire(line) ?: return line
                val start = PlayerActivity.parseSrtTimeToMs(match.groupValues[2]) ?: return line
                val end = PlayerActivity.parseSrtTimeToMs(match.groupValues[3]) ?: return line
                val (newStart, newEnd) = PlayerActivity.shiftTimeRange(amount, start, end)
                match.groupValues[1] + PlayerActivity.formatMsToSrt(newStart) + " --> " +
                    PlayerActivity.formatMsToSrt(newEnd) + match.groupValues[4]
            }
            1 -> {
                val line = input as String
                val match = (target as Regex).matchEntire(line) ?: return line
                val startText = match.groupValues[2]
                val endText = match.groupValues[3]
                val start = PlayerActivity.parseVttTimeToMs(startText) ?: return line
                val end = PlayerActivity.parseVttTimeToMs(endText) ?: return line
                val (newStart, newEnd) = PlayerActivity.shiftTimeRange(amount, start, end)
                // Conserva a forma curta (um único ':') de cada tempo
                val shortStart = startText.count { it == ':' } == 1
                val shortEnd = endText.count { it == ':' } == 1
                // A start of 01:02.500 has one colon and is written back short, while 00:01:02.500
                // keeps its hours.
                match.groupValues[1] + PlayerActivity.formatMsToVtt(newStart, shortStart) + " --> " +
                    PlayerActivity.formatMsToVtt(newEnd, shortEnd) + match.groupValues[4]
            }
            2 -> {
                val line = input as String
                val match = (target as Regex).matchEntire(line) ?: return line
                val start = PlayerActivity.parseAssTimeToMs(match.groupValues[2]) ?: return line
                val end = PlayerActivity.parseAssTimeToMs(match.groupValues[3]) ?: return line
                val (newStart, newEnd) = PlayerActivity.shiftTimeRange(amount, start, end)
                // ASS joins start and end with a comma rather than an arrow.
                match.groupValues[1] + PlayerActivity.formatMsToAss(newStart) + "," +
                    PlayerActivity.formatMsToAss(newEnd) + match.groupValues[4]
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val styles = target as Map<String, AssStyle>
                val dialogue = input as AssDialogue
                // The name is trimmed and lowercased before both the dialogue check and the map
                // lookup, so styles are found only under lowercase keys.
                val styleName = dialogue.style.trim().lowercase(Locale.ROOT)
                val text = dialogue.text
                val matches = AssSubtitleCanvas.isDialogueStyle(
                    styleName,
                    AssSubtitleCanvas.POSITION_TAG.containsMatchIn(text) ||
                        AssSubtitleCanvas.MOVE_TAG.containsMatchIn(text)
                )
                if (!matches) {
                    return null
                }
                // A missing style or a size of zero or less yields null, the same result as a
                // non-dialogue style.
                val fontSize = styles[styleName]?.fontSize?.takeIf { it > 0f } ?: return null
                fontSize / amount
            }
        }
    }
}
