package app.cache.keys

import android.content.ContentResolver
import android.content.res.Configuration
import android.net.Uri
import coil.key.Keyer
import coil.request.Options

class UriCacheKeyer : Keyer<Uri> {
    override fun key(data: Uri, options: Options): String {
        // Only android.resource URIs get a suffix; every other URI is keyed by its full string
        // alone.
        if (data.scheme != ContentResolver.SCHEME_ANDROID_RESOURCE) {
            return data.toString()
        }

        // Resource URIs can resolve differently per night mode, so the mode is part of the key.
        val nightMode = options.context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
        // Night mode keys as "<uri>-32" (UI_MODE_NIGHT_YES) and day mode as "<uri>-16".
        return "$data-$nightMode"
    }
}
