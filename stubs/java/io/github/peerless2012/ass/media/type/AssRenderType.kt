// Stand-in for AssRenderType of io.github.peerless2012:ass-media (not served by any registry):
// the ways the library can draw subtitles; the stand-in AssHandler only records the choice.
package io.github.peerless2012.ass.media.type

enum class AssRenderType {
    OVERLAY_CANVAS,
    OVERLAY_OPEN_GL,
}
