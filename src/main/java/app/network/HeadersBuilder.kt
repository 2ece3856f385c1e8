/*
 * Serves as an OkHttp cookie jar that keeps one cookie per name, domain and path and hands back
 * only the matching, unexpired ones. It also serves as a header list kept as flat name/value pairs
 * for build. addHeader checks with OkHttp's rules, addValidated checks only name characters, and
 * addLenient checks nothing.
 */
package app.network

import java.util.ArrayList
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl

/**
 * cookieMap holds either cookies or alternating header name/value strings; using
 * both in one instance makes the casts in loadForRequest, build and removeAll throw.
 */
class HeadersBuilder(kind: Int) : CookieJar {
    val cookieMap: ArrayList<Any> = when (kind) {
        1 -> ArrayList(20)
        else -> ArrayList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(cookieMap) {
            for (cookie in cookies) {
                // Any stored cookie with the same name, domain and path is dropped first, so a
                // refreshed cookie replaces the old one rather than sitting beside it.
                cookieMap.removeAll { existing ->
                    existing is Cookie &&
                            existing.name == cookie.name &&
                            existing.domain == cookie.domain &&
                            existing.path == cookie.path
                }
                cookieMap.add(cookie)
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val result = ArrayList<Cookie>()
        synchronized(cookieMap) {
            for (c in cookieMap) {
                if ((c as Cookie).matches(url) && c.expiresAt > System.currentTimeMillis()) {
                    result.add(c)
                }
            }
        }
        return result
    }

    fun addHeader(name: String, value: String) {
        // Headers.Builder.add rejects the same names and values that okhttp's header checks do.
        Headers.Builder().add(name, value)
        addLenient(name, value)
    }

    fun addLenient(name: String, value: String) {
        cookieMap.add(name)
        cookieMap.add(value.trim())
    }

    fun addValidated(name: String, value: String) {
        if (name.isEmpty()) {
            throw IllegalArgumentException("name is empty")
        }
        var i = 0
        val length = name.length
        while (i < length) {
            val c = name[i]
            // Only visible ASCII, codes 33 to 126, is allowed; the space (32) in "X Id" throws.
            if (c.code <= 32 || c.code >= 127) {
                throw IllegalArgumentException(
                    String.format("Unexpected char %#04x at %d in header name: %s", c.code, i, name)
                )
            }
            i += 1
        }
        addLenient(name, value)
    }

    fun build(): Headers = Headers.headersOf(*cookieMap.toArray(arrayOf<String>()))

    /**
     * Walks the names at even indices. After a pair is removed, i goes back by 2 so the pair that
     * moved into slot i is checked too: [A,1,a,2,B,3] with "a" leaves [B,3].
     */
    fun removeAll(name: String) {
        var i = 0
        while (i < cookieMap.size) {
            if (name.equals(cookieMap[i] as String, ignoreCase = true)) {
                cookieMap.removeAt(i)
                cookieMap.removeAt(i)
                i -= 2
            }
            i += 2
        }
    }

}
