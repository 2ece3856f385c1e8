/*
 * Turns an ASS/SSA script into a PlayRes size, styles by name and timed dialogue events in one
 * pass over its lines. The pass tracks the current section and the latest Format line. Each Style
 * or Dialogue line is split into as many fields as that Format names, so the column order in the
 * file decides which value goes where.
 */
package app.player2

import java.util.Locale

/**
 * What the overlay needs from an ASS script: PlayRes size, styles by name and dialogue events.
 */
data class AssScriptMetadata(
        val playResX: Int?,
        val playResY: Int?,
        val stylesByName: Map<String, AssStyle>,
        val dialogues: List<AssDialogue>,
) {
    /**
     * From parse the map is a LinkedHashMap, so styles come in order of first appearance; a
     * repeated name keeps its place but takes the last line's values.
     */
    val styles: Collection<AssStyle> get() = stylesByName.values

    companion object {
        private val TIME = Regex("(\\d+):(\\d{1,2}):(\\d{1,2})[.:](\\d{1,3})")

        /** Parses the [Script Info], [V4+ Styles] and [Events] sections of an ASS/SSA script. */
        @JvmStatic
        fun parse(script: String): AssScriptMetadata {
            var playResX: Int? = null
            var playResY: Int? = null
            val styles = LinkedHashMap<String, AssStyle>()
            val dialogues = ArrayList<AssDialogue>()
            var section = ""
            var format: List<String> = emptyList()
            for (rawLine in script.lineSequence()) {
                val line = rawLine.trim().removePrefix("\uFEFF")
                // A new section clears the format, so Style and Dialogue lines are skipped until
                // that section's own Format line is read.
                if (line.startsWith("[")) { section = line.lowercase(Locale.ROOT); format = emptyList(); continue }
                // The split is at the first colon only: "Dialogue: 0,0:00:01.00,..." gives the key
                // dialogue and the value "0,0:00:01.00,...". A line without a colon gets an empty
                // key and matches no branch.
                val key = line.substringBefore(':', "").trim().lowercase(Locale.ROOT)
                val value = line.substringAfter(':', "").trim()
                when {
                    section == "[script info]" && key == "playresx" -> playResX = value.toIntOrNull()
                    section == "[script info]" && key == "playresy" -> playResY = value.toIntOrNull()
                    key == "format" -> format = value.split(',').map { it.trim().lowercase(Locale.ROOT) }
                    key == "style" && format.isNotEmpty() -> {
                        val fields = value.split(',', limit = format.size).map { it.trim() }
                        // A column missing from the format gives index -1, and so null; a style
                        // without a name is skipped.
                        val name = fields.getOrNull(format.indexOf("name")) ?: continue
                        styles[name] = AssStyle(
                                fields.getOrNull(format.indexOf("fontsize"))?.toFloatOrNull(),
                                fields.getOrNull(format.indexOf("alignment"))?.toIntOrNull(),
                        )
                    }
                    key == "dialogue" && format.isNotEmpty() -> {
                        // The text is the last field and may itself contain commas.
                        val fields = value.split(',', limit = format.size)
                        // An event whose start or end doesn't parse is dropped.
                        val start = parseTime(fields.getOrNull(format.indexOf("start"))) ?: continue
                        val end = parseTime(fields.getOrNull(format.indexOf("end"))) ?: continue
                        // The style name is trimmed but the text is kept as written. A negative
                        // span clamps to 0: start 5000 and end 4000 give 0.
                        dialogues += AssDialogue(
                                fields.getOrNull(format.indexOf("style"))?.trim().orEmpty(),
                                fields.getOrNull(format.indexOf("text")).orEmpty(),
                                start,
                                (end - start).coerceAtLeast(0L),
                        )
                    }
                }
            }
            return AssScriptMetadata(playResX, playResY, styles, dialogues)
        }

        /** "h:mm:ss.cc" to milliseconds; the fraction is in centiseconds in ASS. */
        private fun parseTime(text: String?): Long? {
            val match = TIME.matchEntire(text?.trim() ?: return null) ?: return null
            val (h, m, s, frac) = match.destructured
            // Example: "1:02:03.45" gives ((1 × 60 + 2) × 60 + 3) × 1000 + 450 = 3723450 ms, and a
            // one-digit fraction "5" pads to 500.
            val fractionMs = frac.padEnd(3, '0').take(3).toLong()
            return ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + fractionMs
        }
    }
}
