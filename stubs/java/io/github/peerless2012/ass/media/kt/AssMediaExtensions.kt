// Stand-in for the media3 extension functions of io.github.peerless2012:ass-media (not served by any
// registry). The renderers are media3's own (subtitles reach the text renderer as cues); MKV extraction
// hands embedded ASS/SSA tracks to the given parser factory.
package io.github.peerless2012.ass.media.kt

import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.SubtitleParser
import io.github.peerless2012.ass.media.AssHandler

fun RenderersFactory.withAssSupport(handler: AssHandler): RenderersFactory = this

fun ExtractorsFactory.withAssMkvSupport(parserFactory: SubtitleParser.Factory, handler: AssHandler): ExtractorsFactory =
    setSubtitleParserFactory(parserFactory)
