package app.mega

import java.util.concurrent.Callable

/**
 * Downloads and decrypts the window starting at [startPosition] in the background for [source].
 */
internal class MegaPrefetchTask(
    private val source: MegaDataSource,
    private val startPosition: Long,
    private val link: MegaPublicLink,
    private val material: MegaCryptoMaterial,
    private val endPosition: Long
) : Callable<BufferedWindow> {
    override fun call(): BufferedWindow =
        MegaDataSource.downloadWindow(startPosition, 0, link, material, endPosition)
}
