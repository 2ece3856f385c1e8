package app.player.ui

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Parcel
import android.view.MenuItem
import com.lordedex.app.R
import com.lordedex.app.data.model.UnifiedEpisode
import com.lordedex.app.ui.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.account.AccountFragment
import app.cache.BitmapStore
import app.calls.RemoteOperation
import app.charset.DefaultCharsets
import app.convert.BodyConverter
import app.events.CacheListener
import app.font.FontCallback
import app.font.TextHelper
import app.http.CharsetReader
import app.http.HttpResponseBody
import app.json.JsonReadException
import app.json.ValueAdapter
import app.jsonstream.JsonTextReader
import app.menu.MenuCallback
import app.menu.MenuModel
import app.remote.ParcelWriter
import app.remote.RequestClient
import app.remote.RequestServiceProxy
import app.remote.SettingsClient
import app.remote.SettingsServiceProxy
import app.remote.StatusCallback
import app.request.ApiRequest
import app.request.ApiSettings
import app.select.KeySelector
import app.sequence.IteratorSource
import app.tasks.CompletionSource
import app.tv.ui.ActivityHolder
import app.tv.ui.DownloadFragment
import app.tv.ui.HomeFragment
import app.ui.anim.ActionBarHelper
import app.loader.CacheKey
import app.loader.CacheValue
import app.loader.LoadCallback
import java.io.IOException
import java.util.ArrayDeque

class MultiHandler : IteratorSource, RemoteOperation, FontCallback, KeySelector, LoadCallback, MenuCallback,
    BodyConverter, CacheListener {
    @JvmField
    val kind: Int

    @JvmField
    val state: Any?

    constructor(kind: Int, state: Any?) {
        this.kind = kind
        this.state = state
    }

    constructor(ignored: Any?, kind: Int, state: Any?) {
        this.kind = kind
        this.state = state
    }

    /**
     * Scope-tracking instance: kind 10 with an empty stack of Long scopes used by the scope
     * methods below.
     */
    constructor() {
        kind = 10
        state = ArrayDeque<Long>(16)
    }

    @Throws(IOException::class)
    public fun verifyComplete() {
        var stateStack: ArrayDeque<Long>

        stateStack = this.state as ArrayDeque<Long>
        // A non-empty stack means a scope was opened and never closed.
        if (!stateStack.isEmpty()) {
            throw IOException(("data item not completed, " + "stackSize: " + stateStack.size.toString() + " scope: " + currentScope()))
        }
    }

    // Scope on top of the stack, or 0 when the stack is empty.
    public fun currentScope(): Long {
        var stateStack: ArrayDeque<Long>

        stateStack = this.state as ArrayDeque<Long>
        return if (stateStack.isEmpty()) 0L else (stateStack.peek() as Long).toLong()
    }

    public override fun accept(target: Any?, completion: Any?) {
        // Kind 1 sends an ApiRequest with call code 2; every other kind is treated as a settings
        // call with code 1.
        when (this.kind) {
            1 -> {
                val client = target as RequestClient
                val completionSource = completion as CompletionSource
                val callbackObj = StatusCallback(completionSource, 0)
                val parcelWrapper: RequestServiceProxy = client.q() as RequestServiceProxy
                val request: ApiRequest = this.state as ApiRequest
                val dataParcel: Parcel = parcelWrapper.obtainData()
                // Parcel contents are read back in write order, so the callback binder must stay
                // ahead of the request in both branches.
                dataParcel.writeStrongBinder(callbackObj)
                ParcelWriter.writeParcelable(dataParcel, request)
                // The one-way call returns no reply; the result only reaches completionSource
                // through the StatusCallback.
                parcelWrapper.transactOneway(dataParcel, 2)
            }

            else -> {
                val client = target as SettingsClient
                val completionSource = completion as CompletionSource
                val callbackObj = StatusCallback(completionSource, 1)
                val parcelWrapper: SettingsServiceProxy = client.q() as SettingsServiceProxy
                val request: ApiSettings = this.state as ApiSettings
                val dataParcel: Parcel = parcelWrapper.obtainData()
                dataParcel.writeStrongBinder(callbackObj)
                ParcelWriter.writeParcelable(dataParcel, request)
                parcelWrapper.transactOneway(dataParcel, 1)
            }
        }
    }

    // Only the string scopes (-1 and -2) are rejected when they differ from the expected one.
    @Throws(IOException::class)
    public fun expectScope(scope: Long) {
        var currentScope: Long

        currentScope = currentScope()
        if (currentScope == scope) {
            return
        }
        if (currentScope != -1L && currentScope != -2L) {
            return
        }

        throw IOException("expected non-string scope or scope " + scope.toString() + " but found " + currentScope.toString())
    }

    override fun keyOf(episode: Any): Any {
        return (episode as UnifiedEpisode).number
    }

    public override fun onBitmapLoaded(key: CacheKey, bitmap: Bitmap?, meta: Map<*, *>?) {
        val handler: BitmapStore = this.state as BitmapStore
        handler.put(key, bitmap, meta, ActionBarHelper.bitmapSize(bitmap))
    }

    override fun findEntry(key: CacheKey): CacheValue? {
        // Every lookup is a miss, so callers always load fresh.
        return null
    }

    public override fun convert(body: Any?): Any? {
        val body2 = body as HttpResponseBody
        // The reader is cached on the body, so later reads reuse it instead of wrapping the source
        // again.
        var bufferedSource = body2.reader
        if (bufferedSource == null) {
            val source = body2.source()
            val mediaType = body2.contentType()
            var charset = if (mediaType != null) {
                mediaType.charset(DefaultCharsets.DEFAULT)
            } else {
                null
            }
            // Both a missing content type and a content type without a charset fall back to the
            // default charset.
            if (charset == null) {
                charset = DefaultCharsets.DEFAULT
            }
            bufferedSource = CharsetReader(source, charset)
            body2.reader = bufferedSource
        }
        val jsonReader = JsonTextReader(bufferedSource)
        jsonReader.lenient = false
        try {
            val jsonAdapter = this.state as ValueAdapter
            val deserialized: Any? = jsonAdapter.read(jsonReader)
            // Any token other than 10 after the value means trailing content, and the conversion
            // fails instead of returning a partial result.
            if (jsonReader.peekToken() != 10) {
                throw JsonReadException("JSON document was not fully consumed.")
            } else {
                return deserialized
            }
        } finally {
            // The body is closed on success and on every failure, so it is consumed by exactly one
            // conversion.
            body2.close()
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {
    }

    public override fun onCacheCleared() {
    }

    override fun iterator(): Iterator<*> {
        return (this.state as Iterable<*>).iterator()
    }

    override fun applyFont(typeface: Typeface?) {
        val handler: TextHelper = this.state as TextHelper
        // Layout is recalculated only when the typeface actually changed.
        if (handler.setTypeface(typeface)) {
            handler.recalculate(false)
        }
    }

    // Returning true keeps the current selection of the bottom navigation.
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        var bottomNav: BottomNavigationView

        bottomNav = this.state as BottomNavigationView
        // Tapping the already selected item only restores home, and only while navigation is
        // unlocked; other items do nothing.
        if (bottomNav.reselectedListener != null && item.itemId == bottomNav.selectedItemId) {
            val navListener: ActivityHolder = bottomNav.reselectedListener as ActivityHolder
            val activity: MainActivity = navListener.activity
            if (!activity.navigationLocked && item.itemId == R.id.nav_home) {
                activity.restoreHome()
            }

            return true
        }

        // With no listener, or while navigation is locked, the tap returns false without
        // navigating.
        val selectedListener = bottomNav.selectedListener ?: return false
        val navListener: ActivityHolder = selectedListener as ActivityHolder
        val activity: MainActivity = navListener.activity
        if (activity.navigationLocked) {
            return false
        }

        when (item.itemId) {
            R.id.nav_home -> {
                // Home first tries to restore the existing screen and only builds a new
                // HomeFragment when that fails.
                if (!activity.restoreHome()) {
                    activity.showFragment(HomeFragment(), "HOME_FRAGMENT")
                }
            }

            R.id.nav_download -> {
                activity.showFragment(DownloadFragment(), "DOWNLOAD_FRAGMENT")
            }

            R.id.nav_account -> {
                activity.showFragment(AccountFragment(), "ACCOUNT_FRAGMENT")
            }

            else -> {
                // Unknown item ids return true without changing the screen.
                return true
            }
        }

        return false
    }

    public override fun onEntryRemoved(reason: Int) {
    }
}
