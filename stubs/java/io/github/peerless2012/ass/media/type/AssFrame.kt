// Stand-in for AssFrame/StatedAssFrame of io.github.peerless2012:ass-media (not served by any registry):
// a rendered subtitle frame, its images and whether it changed. The stand-in AssHandler produces none.
package io.github.peerless2012.ass.media.type

open class AssFrame(val images: Array<Any>)

class StatedAssFrame(images: Array<Any>, val frameChanged: Int) : AssFrame(images)
