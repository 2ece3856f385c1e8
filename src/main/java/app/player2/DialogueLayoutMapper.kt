/*
 * Works out where an ASS dialogue sits on screen at one moment and returns it as an
 * ActiveEventLayout. A position tag gives a fixed point, and a move tag is interpolated at timeMs.
 * Either point is clamped into the frame and then normalized to 0..1 by the frame size. Alignment
 * comes from an inline tag, then from the style, then defaults to 2, and is split into horizontal
 * and vertical anchors. Whether a placement was found also feeds
 * AssSubtitleCanvas.isDialogueStyle.
 */
package app.player2

import app.player2.HorizontalAlignment
import app.player2.VerticalAlignment

class DialogueLayoutMapper(
        assSubtitleCanvas: AssSubtitleCanvas,
        val styles: Map<String, AssStyle>,
        val timeMs: Long,
        val frameWidth: Int,
        val frameHeight: Int,
) : (AssDialogue) -> ActiveEventLayout {
    override fun invoke(dialogue: AssDialogue): ActiveEventLayout {
        // The frame dimensions as floats serve both as clamp limits for the placement and as
        // divisors when normalizing it.
        val safeFrameWidth = frameWidth.toFloat()
        val safeFrameHeight = frameHeight.toFloat()
        // The styles map must be keyed by trimmed lowercase names for this lookup to hit; a
        // missing style leaves style null, so alignment relies on the tag or the default.
        val styleKey = dialogue.styleName.trim().lowercase()
        val style = styles[styleKey]
        // A static position takes precedence; a movement is only considered when no position is present.
        val positionMatch = AssSubtitleCanvas.POSITION_TAG.find(dialogue.text)
        val dialoguePlacement =
                if (positionMatch != null) {
                    // If either coordinate fails to parse, this branch yields no placement, and
                    // the move tag is not tried because a position tag already matched.
                    positionMatch.groupValues[1].toFloatOrNull()?.let { x ->
                        positionMatch.groupValues[2].toFloatOrNull()?.let { y ->
                            Pair(
                                    x.coerceIn(0f, safeFrameWidth),
                                    y.coerceIn(0f, safeFrameHeight),
                            )
                        }
                    }
                } else {
                    AssSubtitleCanvas.MOVE_TAG.find(dialogue.text)?.let { movement ->
                        val values = movement.groupValues
                        // Any unparsable coordinate drops the whole movement, so the dialogue ends
                        // up with no explicit placement.
                        val startX = values[1].toFloatOrNull() ?: return@let null
                        val startY = values[2].toFloatOrNull() ?: return@let null
                        val endX = values[3].toFloatOrNull() ?: return@let null
                        val endY = values[4].toFloatOrNull() ?: return@let null
                        // Movement times are relative to the dialogue start.
                        val animatedStartTimeMs =
                                values.getOrNull(5)?.toFloatOrNull() ?: 0f
                        // Without an end time, the movement spans the whole dialogue duration, at
                        // least 1 ms, so the division below stays positive.
                        val animatedEndTimeMs =
                                values.getOrNull(6)?.toFloatOrNull()
                                        ?: dialogue.durationMs.toFloat().coerceAtLeast(1f)
                        // Progress is time since the move start divided by the move span, clamped
                        // to 0..1; e.g. a dialogue starting at 1000 with move times 0 and 2000 at
                        // timeMs 1500 gives 500/2000 = 0.25. A span of zero or less uses divisor
                        // 1, so the point snaps to its end 1 ms after the move start.
                        val animatedProgress =
                                ((timeMs - dialogue.startMs).toFloat() - animatedStartTimeMs)
                                        .div(
                                                (animatedEndTimeMs - animatedStartTimeMs)
                                                        .takeIf { it > 0f }
                                                        ?: 1f
                                        )
                                        .coerceIn(0f, 1f)
                        // Linear interpolation between start and end: at progress 0.25 from x 100
                        // to 300, x is 150, and the result is clamped into the frame.
                        Pair(
                                ((endX - startX) * animatedProgress + startX).coerceIn(0f, safeFrameWidth),
                                ((endY - startY) * animatedProgress + startY).coerceIn(0f, safeFrameHeight),
                        )
                    }
                }
        // Numpad-style alignment: 1-3 bottom, 4-6 middle, 7-9 top.
        val alignment =
                AssSubtitleCanvas.ALIGNMENT_TAG.find(dialogue.text)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.toIntOrNull()
                        ?: style?.alignment?.takeIf { it in 1..9 }
                        ?: 2
        // Unlike the style value, the inline tag value is not range-checked, so numbers outside
        // 1..9 reach the else branches and give CENTER and BOTTOM; e.g. 2 gives CENTER and BOTTOM,
        // and 7 gives LEFT and TOP.
        return ActiveEventLayout(
                anchor =
                        when (alignment) {
                            1, 4, 7 -> HorizontalAlignment.LEFT
                            3, 6, 9 -> HorizontalAlignment.RIGHT
                            else -> HorizontalAlignment.CENTER
                        },
                verticalAnchor =
                        when (alignment) {
                            7, 8, 9 -> VerticalAlignment.TOP
                            4, 5, 6 -> VerticalAlignment.MIDDLE
                            else -> VerticalAlignment.BOTTOM
                        },
                normalizedAnchorX = dialoguePlacement?.first?.div(safeFrameWidth)?.coerceIn(0f, 1f),
                normalizedAnchorY = dialoguePlacement?.second?.div(safeFrameHeight)?.coerceIn(0f, 1f),
                isDialogueLike =
                        AssSubtitleCanvas.isDialogueStyle(
                                styleKey,
                                dialoguePlacement != null,
                        ),
                hasExplicitPlacement = dialoguePlacement != null,
        )
    }
}
