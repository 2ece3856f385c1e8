/*
 * Turns a possibly unescaped URL string into an encoded one. encodeUrl returns the trimmed input
 * unchanged when every character is already URL-legal. Otherwise it rebuilds the URL from an
 * Android Uri, and each path segment, query value and fragment is encoded only if hasPercentEscape
 * finds no %XX sequence in it. Any exception during the rebuild yields the trimmed input.
 */
package app.auth

import android.net.Uri
import java.util.regex.Pattern

object UrlEncoder {
    /**
     * Accepts only unreserved, reserved and percent characters, so a space or a non-ASCII
     * character fails the match and sends the URL through re-encoding.
     */
    val safePattern = Regex("^[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+$")

    fun encodeUrl(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        val trimmedUrl = url.trim()

        if (trimmedUrl.matches(safePattern)) {
            return trimmedUrl
        }

        return try {
            val parsedUri = Uri.parse(trimmedUrl)
            val uri = if (parsedUri.scheme == null && parsedUri.authority == null) {
                Uri.parse("https://$trimmedUrl")
            } else {
                parsedUri
            }
            val scheme = uri.scheme ?: "https"
            val authority = uri.authority ?: ""
            val path = uri.path ?: ""
            val query = uri.encodedQuery ?: ""
            val fragment = uri.fragment ?: ""

            val result = StringBuilder()
            result.append(scheme).append("://").append(authority)

            /**
             * Encode Path Segments
             * Jika path mengandung karakter yang belum di-escape (seperti @), encode tiap segment.
             */
            if (path.isNotEmpty()) {
                // pathSegments are decoded, so a segment written a%2Fb comes back as a/b and,
                // having no escape left, is re-encoded, keeping @, =, & and comma literal.
                val segments = uri.pathSegments
                for (segment in segments) {
                    // Cek apakah segment sudah di-escape (%XX)
                    val isSegmentEncoded = hasPercentEscape(segment)
                    // Jika sudah escaped, pakai apa adanya. Jika belum, encode.
                    val encodedSegment = if (isSegmentEncoded) segment else Uri.encode(segment, "@=&,")
                    result.append("/").append(encodedSegment)
                }
                // Trailing slash handling
                if (path.endsWith("/")) {
                    result.append("/")
                }
            }

            /**
             * Encode Query Parameters
             * Sama seperti path, cek jika query value sudah di-escape. Jika belum, encode.
             */
            if (query.isNotEmpty()) {
                result.append("?")
                // The raw encodedQuery is split on & and then on the first =, so q=a=b keeps key q
                // and value a=b. Keys are never encoded.
                val params = query.split("&")
                for (i in params.indices) {
                    val param = params[i]
                    if (i > 0) result.append("&")

                    val pair = param.split("=", limit = 2)
                    if (pair.size == 2) {
                        val key = pair[0]
                        val value = pair[1]
                        val isValueEncoded = hasPercentEscape(value)
                        val encodedValue = if (isValueEncoded) value else {
                            // Values of keys starting with image_process also keep slashes
                            // literal.
                            if (key.startsWith("image_process")) {
                                Uri.encode(value, ",/")
                            } else {
                                Uri.encode(value, ",")
                            }
                        }

                        result.append(key).append("=").append(encodedValue)
                    } else {
                        val isParamEncoded = hasPercentEscape(param)
                        result.append(if (isParamEncoded) param else Uri.encode(param))
                    }
                }
            }

            /**
             * Fragment
             */
            if (fragment.isNotEmpty()) {
                val isFragEncoded = hasPercentEscape(fragment)
                val encodedFrag = if (isFragEncoded) fragment else Uri.encode(fragment)
                result.append("#").append(encodedFrag)
            }

            result.toString()

        } catch (e: Exception) {
            trimmedUrl
        }
    }

    /**
     * Returns true if a single %XX escape appears anywhere, so one escaped character exempts the
     * whole string from encoding.
     */
    fun hasPercentEscape(input: String): Boolean {
        val pattern = Pattern.compile("%[0-9A-Fa-f]{2}")
        return pattern.matcher(input).find()
    }
}
