// Stand-in for AssSubtitleParserFactory of io.github.peerless2012:ass-media (not served by any registry).
// ASS/SSA dialogue is parsed into text cues by media3's served parsers (DefaultSubtitleParserFactory);
// every ASS/SSA track parsed is recorded on the handler.
package io.github.peerless2012.ass.media.parser

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser
import io.github.peerless2012.ass.media.AssHandler

class AssSubtitleParserFactory(private val handler: AssHandler) : SubtitleParser.Factory {
    private val delegate = DefaultSubtitleParserFactory()

    override fun supportsFormat(format: Format): Boolean = delegate.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int = delegate.getCueReplacementBehavior(format)

    override fun create(format: Format): SubtitleParser {
        if (format.sampleMimeType == MimeTypes.TEXT_SSA) handler.addTrack(format.id.orEmpty())
        return delegate.create(format)
    }
}
