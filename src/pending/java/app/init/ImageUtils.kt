/*
 * Shared image-loading helpers. Their bitmap-config defaults are fixed once in init from the
 * running API level. getMimeType reduces a URL to its file extension, and resolveDimension maps a
 * non-pixel size to an extreme Int chosen by the scale. requestManagerOf keeps one HomeController
 * per ImageView, stored as a view tag and registered as its attach-state listener.
 */
package app.init

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.v4.media.session.a_2
import android.webkit.MimeTypeMap
import android.widget.ImageView
import collections.CollectionUtils
import com.lordedex.app.R
import errors.NoWhenBranchException
import net.StringTrie
import request.HomeController
import dimension.PixelDimension
import dimension.Scale
import text.StringUtils
import java.io.Closeable

internal object ImageUtils {

    /**
     * HARDWARE on API 26 and above, otherwise ARGB_8888.
     */
    val defaultBitmapConfig: Bitmap.Config
    val bitmapConfigs: Array<Bitmap.Config>
    val stringList: StringTrie

    /**
     * Runtime exceptions from close propagate, and only checked exceptions are swallowed.
     */
    fun closeQuietly(closeable: Closeable) {
        try {
            closeable.close()
        } catch (throwable: RuntimeException) {
            throw throwable
        } catch (_: Exception) {
        }
    }

    /**
     * The last '#' and last '?' parts are cut, then the text after the last '/' and its extension
     * after the last '.' are used. For example, "dir/photo.jpg?w=2#top" looks up "jpg", and a name
     * with no dot passes "".
     */
    fun getMimeType(extension: MimeTypeMap, url: String?): String? {
        if (url == null || StringUtils.isBlank(url)) return null
        val value = StringUtils.substringBeforeLast(url, '#')
        return extension.getMimeTypeFromExtension(
            StringUtils.substringAfterLast(
                StringUtils.substringBeforeLast(value, '?')
                    .let { StringUtils.substringAfterLast(it, '/', it) }, '.', ""
            )
        )
    }

    fun resolveDimension(dimension: a_2, scale: Scale): Int {
        if (dimension is PixelDimension) return dimension.px
        // Ordinal 0 gives Int.MIN_VALUE, 1 gives Int.MAX_VALUE, and any other ordinal throws
        // NoWhenBranchException.
        return when (scale.ordinal) {
            0 -> Int.MIN_VALUE
            1 -> Int.MAX_VALUE
            else -> throw NoWhenBranchException()
        }
    }

    fun isAndroidAssetUri(uri: Uri): Boolean {
        return uri.scheme == "file" &&
            CollectionUtils.firstOrNull(uri.pathSegments) == "android_asset"
    }

    fun requestManagerOf(view: ImageView): HomeController {
        val tag = view.getTag(R.id.coil_request_manager)
        val existing = tag as? HomeController
        if (existing != null) return existing
        // The tag is re-read under the view's lock, so two threads racing past the first check
        // still end up sharing one manager.
        synchronized(view) {
            val tag2 = view.getTag(R.id.coil_request_manager)
            val existing2 = tag2 as? HomeController
            if (existing2 != null) return existing2
            val requestManager = HomeController(view)
            view.addOnAttachStateChangeListener(requestManager)
            view.setTag(R.id.coil_request_manager, requestManager)
            return requestManager
        }
    }

    init {
        defaultBitmapConfig = if (Build.VERSION.SDK_INT >= 26) {
            Bitmap.Config.HARDWARE
        } else {
            Bitmap.Config.ARGB_8888
        }
        bitmapConfigs = if (Build.VERSION.SDK_INT >= 26) {
            arrayOf(Bitmap.Config.ARGB_8888, Bitmap.Config.RGBA_F16)
        } else {
            arrayOf(Bitmap.Config.ARGB_8888)
        }
        // The ArrayList has capacity 20 but size 0, so the trie is built from an empty array.
        stringList = StringTrie(ArrayList<String>(20).toTypedArray())
    }
}
