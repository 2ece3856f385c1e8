package app.media

import android.content.ClipData
import android.content.ClipDescription
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Parcel
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import callbacks.ToolbarMenuCallback
import calls.CallRequest
import camera.PreviewState
import chips.CheckedChipsListener
import com.lordedex.app.R
import com.lordedex.app.data.model.UnifiedEpisode
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.ChipGroup
import compat.ContentInfoSource
import compat.InputContentCompat
import compat.InsetsListener
import compat.WindowInsetsHolder
import convert.BodyConverter
import dimension.PixelDimension
import dimension.ScaleMode
import dimension.TargetSize
import diskcache.DiskLruStore
import diskcache.StoreEntry
import drm.DrmCallback
import drm.DrmCallbackException
import drm.KeyRequest
import drm.ProvisionRequest
import fonts.FontApplier
import host.MenuProviderEntry
import http.BytesBody
import http.HttpBody
import http.HttpRequest
import http.WebAddress
import httpcheck.Bounds
import imageloader.ImageLoaderImpl
import imageloader.LoadListener
import imagerequest.LoadOptions
import imagerequest.LoadRequest
import imagerequest.LoadSuccess
import imageutil.RequestChecks
import inputcontent.PlatformInputContent
import interceptor.InterceptorChain
import json.InstanceFactory
import keys.KeyMapper
import loader.LoadActions
import loader.LoadCallback
import loader.LoadErrorAction
import loader.Loadable
import app.loader.CacheKey
import memcache.CachedValue
import memcache.MemoryCacheImpl
import memcache.WeakEntry
import menu.CascadingPopup
import menu.HoverTask
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuModel
import menu.PopupInfo
import menu.PresenterCallback
import menu.SubMenuModel
import netclient.ClientPool
import pairs.ValuePair
import parsing.JsonFailure
import playback.PlaybackError
import playback.VideoSize
import player.DrmConfig
import player.DrmRequests
import remote.ClientCall
import select.ValueSelector
import seq.IteratorSource
import sheet.EdgeToEdgeCallback
import sheet.SheetDialog
import signin.ApiClient
import signin.BinderProxy
import signin.ParcelCodec
import signin.ResultCallback
import signin.ServiceClient
import signin.ServiceStub
import signin.StatusCallback
import sizing.DecodeMath
import source.ImageSource
import startup.InitCallback
import startup.InitState
import store.StateHolder
import taskapi.TaskSource
import app.dispatch.DispatchTask
import tasks.EntryEditor
import text.CollapsingText
import urls.AddressParser
import video.FrameListener
import video.ListenerCall
import video.ListenerEntry
import video.ListenerValueCall
import video.SinkException
import video.VideoSinkHub
import widget.MenuHoverListener
import widget.MenuPresenterImpl
import widget.StateListener
import java.io.IOException
import java.lang.annotation.RetentionPolicy
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumSet
import java.util.Optional
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

/** Holds a [payload] for many small callback roles; [tag] picks the variant where they differ. */
class TaggedHolder(@JvmField val tag: Int, @JvmField var payload: Any?) :
    InsetsListener,
    MenuHoverListener,
    DrmCallback,
    PresenterCallback,
    StateListener,
    MenuCallback,
    ClientCall,
    ValueSelector,
    ContentInfoSource,
    InstanceFactory,
    LoadCallback,
    FrameListener,
    IteratorSource,
    FontApplier,
    CheckedChipsListener,
    BodyConverter {

    fun findOfflineLicense(): androidx.media3.exoplayer.offline.a_2? {
        val editor = payload as EntryEditor
        val store = editor.store as DiskLruStore
        // Committing the edit and taking the snapshot share the store lock, so no other edit of
        // the key can land between the two steps.
        val snapshot = synchronized(store) {
            editor.complete(true)
            store.snapshot((editor.entry as StoreEntry).key)
        }
        // A null snapshot means the key has no readable entry, and no license is returned.
        if (snapshot != null) {
            return androidx.media3.exoplayer.offline.a_2(snapshot, 1)
        }
        return null
    }

    @Throws(DrmCallbackException::class)
    fun executeLicenseRequest(url: String, request: androidx.lifecycle.b1_2): ByteArray {
        var address: WebAddress? = null
        try {
            val parser = AddressParser()
            parser.parse(null, url)
            address = parser.build()
        } catch (e: IllegalArgumentException) {
            // An unparsable URL is reported below.
        }
        // A parse exception and a null build both end here as the same invalid-URL error.
        if (address == null) {
            throw createDrmError(this, url, IOException("Invalid DRM URL"))
        }
        request.p = address
        val built: HttpRequest = request.h()
        try {
            val response = ClientPool.INSTANCE.clientFor(address.host).newCall(built).execute()
            response.use {
                val body: HttpBody? = response.body
                // A missing body is read as empty, so a failure then reports a body size of 0.
                val bytes = if (body != null) body.bytes() else ByteArray(0)
                // The body is read before the status is checked, so a failure can report its size.
                if (!response.isSuccessful()) {
                    val message = response.message
                    val error = IOException(
                        "HTTP " + response.code + ": " + (if (message.isBlank()) "DRM request failed" else message)
                    )
                    // The URI in the error comes from the request the response carries, not from
                    // the url argument.
                    val uri = Uri.parse(response.request.url.text)
                    throw DrmRequests.failure(url, error, uri, response.headers.toMultimap(), bytes.size.toLong())
                }
                return bytes
            }
        } catch (e: DrmCallbackException) {
            throw e
        } catch (e: Exception) {
            throw createDrmError(this, url, e)
        }
    }

    fun findCachedBitmap(
        request: LoadRequest,
        key: CacheKey,
        size: TargetSize,
        scale: ScaleMode,
    ): CachedValue? {
        if (request.memoryCachePolicy.readEnabled) {
            val memoryCache = (payload as ImageLoaderImpl).memoryCacheLazy.value as MemoryCacheImpl?
            var value: CachedValue?
            if (memoryCache != null) {
                // The strong cache is tried first. The weak cache is consulted only on a miss, and
                // only under its own lock.
                value = memoryCache.strongCache.get(key)
                if (value == null) {
                    val weakCache = memoryCache.weakCache
                    synchronized(weakCache) {
                        @Suppress("UNCHECKED_CAST")
                        val entries = (weakCache.entries as LinkedHashMap<Any?, Any?>)[key] as ArrayList<*>?
                        value = null
                        if (entries != null) {
                            val count = entries.size
                            // The first entry whose bitmap is still referenced wins. Cleared
                            // references are skipped.
                            for (index in 0 until count) {
                                val entry = entries[index] as WeakEntry
                                val bitmap = entry.bitmapRef.get() as Bitmap?
                                val candidate = if (bitmap != null) CachedValue(bitmap, entry.extras) else null
                                if (candidate != null) {
                                    value = candidate
                                    break
                                }
                            }
                            // The counter is compared before it is incremented, so cleanUp runs
                            // once the count taken before this lookup has reached 10. Lookups that
                            // find no list for the key never count.
                            if (weakCache.operations++ >= 10) {
                                weakCache.cleanUp()
                            }
                        }
                    }
                }
            } else {
                value = null
            }
            val cached = value
            if (cached != null) {
                val bitmap = cached.bitmap
                val config = bitmap.config
                // The cached bitmap is usable when its config and size fit the request.
                val isValid = run check@{
                    // A bitmap without a config is checked as ARGB_8888.
                    if (!InputContentCompat.isConfigValid(request, config ?: Bitmap.Config.ARGB_8888)) {
                        return@check false
                    }
                    val isSampled = cached.extras["coil#is_sampled"] as? Boolean ?: false
                    // When the original size is requested, only an unsampled bitmap will do.
                    if (size == TargetSize.ORIGINAL) {
                        return@check !isSampled
                    }
                    // A key made with transformations records the size it was built for, so only
                    // that exact size string matches.
                    val sizeKey = key.extras["coil#transformation_size"] as String?
                    if (sizeKey != null) {
                        return@check sizeKey == size.toString()
                    }
                    val width = bitmap.width
                    val height = bitmap.height
                    val widthDimension = size.width
                    // A dimension that is not in pixels counts as unbounded, as Int.MAX_VALUE.
                    val targetWidth = if (widthDimension is PixelDimension) widthDimension.px else Int.MAX_VALUE
                    val heightDimension = size.height
                    val targetHeight = if (heightDimension is PixelDimension) heightDimension.px else Int.MAX_VALUE
                    val multiplier = DecodeMath.computeMultiplier(width, height, targetWidth, targetHeight, scale)
                    val allowInexactSize = RequestChecks.allowsInexactSize(request)
                    if (allowInexactSize) {
                        // The multiplier is capped at 1.0, so a bitmap smaller than the target is
                        // compared at its own size rather than scaled up.
                        val clamped = if (multiplier > 1.0) 1.0 else multiplier
                        // One dimension within a pixel is enough. For example, with a multiplier
                        // of 0.5 and a width of 400, 0.5 * 400 = 200 matches a target width of
                        // 200.
                        if (Math.abs(targetWidth - clamped * width) <= 1.0 ||
                            Math.abs(targetHeight - clamped * height) <= 1.0
                        ) {
                            return@check true
                        }
                    } else if ((targetWidth == Int.MIN_VALUE || targetWidth == Int.MAX_VALUE ||
                                Math.abs(targetWidth - width) <= 1) &&
                        (targetHeight == Int.MIN_VALUE || targetHeight == Int.MAX_VALUE ||
                                Math.abs(targetHeight - height) <= 1)
                    ) {
                        return@check true
                    }
                    // Reached only when neither size test matched. It accepts only an exact
                    // multiplier of 1.0, or an inexact request that would not scale a sampled
                    // bitmap up.
                    !(multiplier != 1.0 && !allowInexactSize || multiplier > 1.0 && isSampled)
                }
                if (isValid) {
                    return cached
                }
            }
        }
        return null
    }

    fun buildMemoryCacheKey(
        request: LoadRequest,
        data: Any,
        options: LoadOptions,
        listener: LoadListener,
    ): CacheKey? {
        val transformations = request.transformations
        val keyers = (payload as ImageLoaderImpl).components.keyers
        val count = keyers.size
        var index = 0
        var key: String? = null
        // Keyers are tried in list order. The first keyer whose registered class accepts the data
        // and that returns a non-null key decides.
        while (true) {
            if (index >= count) {
                key = null
                break
            }
            val pair = keyers[index] as ValuePair
            val keyer = pair.first as KeyMapper
            if ((pair.second as Class<*>).isAssignableFrom(data.javaClass)) {
                key = keyer.key(data, options)
                if (key != null) {
                    break
                }
            }
            index++
        }
        // Data with no key is not memory cached.
        if (key == null) {
            return null
        }
        val parameterMap = request.parameters.entryMap
        val extras: Map<String, String>
        if (parameterMap.isEmpty()) {
            extras = emptyMap()
        } else {
            extras = LinkedHashMap()
            val iterator = parameterMap.entries.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                // Parameter values can't be turned into key entries here, so any entry fails.
                throw ClassCastException()
            }
        }
        // With neither transformations nor extras, the key carries an empty map.
        if (transformations.isEmpty() && extras.isEmpty()) {
            return CacheKey(key, emptyMap<String, String>())
        }
        val keyExtras = extras.toMutableMap()
        if (!transformations.isEmpty()) {
            if (transformations.size > 0) {
                // Transformations can't be keyed here, so any one fails.
                throw ClassCastException()
            }
            keyExtras["coil#transformation_size"] = options.size.toString()
        }
        return CacheKey(key, keyExtras)
    }

    fun notifyPreviewFailed() {
        // The previewing flag is checked under the state lock, so no failure message is sent once
        // previewing has stopped.
        synchronized((payload as PreviewState).lock) {
            val state = payload as PreviewState
            if (state.previewing) {
                state.handler.obtainMessage(R.id.zxing_preview_failed).sendToTarget()
            }
        }
    }

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        if (menu is SubMenuModel) {
            // Closing a submenu closes its whole root menu.
            menu.parentMenu.getRootMenu().close(false)
        }
        val callback = (payload as MenuPresenterImpl).callback
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing)
        }
    }

    /**
     * The binder is written before the payload, and the transaction code differs by variant: 2
     * with the caller id for tag 20, and 3 with the CallRequest otherwise.
     */
    override fun accept(client: Any?, source: Any?) {
        when (tag) {
            20 -> {
                val api = payload as ApiClient
                val gmsClient: com.google.android.gms.common.internal.a_2 = client as ServiceClient
                val taskSource = source as TaskSource
                val callback = ResultCallback(taskSource)
                val proxy: BinderProxy = gmsClient.q() as ServiceStub
                val callerId = api.callerId
                val parcel: Parcel = proxy.obtainData()
                parcel.writeStrongBinder(callback)
                parcel.writeString(callerId)
                proxy.transact(parcel, 2)
                return
            }
            else -> {
                val gmsClient: com.google.android.gms.common.internal.a_2 = client as ServiceClient
                val taskSource = source as TaskSource
                val callback = StatusCallback(taskSource, 2)
                val proxy: BinderProxy = gmsClient.q() as ServiceStub
                val request = payload as CallRequest
                val parcel: Parcel = proxy.obtainData()
                parcel.writeStrongBinder(callback)
                ParcelCodec.writeParcelable(parcel, request)
                proxy.transact(parcel, 3)
                return
            }
        }
    }

    override fun getClip(): ClipData = (payload as ContentInfo).clip

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean = false

    override fun onItemHoverEnter(menu: MenuModel, item: MenuEntry) {
        val popup = payload as CascadingPopup
        val handler: Handler = popup.handler
        // Every pending hover task is dropped before the new one is scheduled, so at most one
        // hover task is queued at a time.
        handler.removeCallbacksAndMessages(null)
        val showing = popup.showingMenus
        val count = showing.size
        var index = 0
        while (true) {
            if (index >= count) {
                index = -1
                break
            }
            if (menu === (showing[index] as PopupInfo).menu) {
                break
            }
            index++
        }
        // A menu that is not among the showing popups gets no task, but the earlier tasks stay
        // cleared.
        if (index == -1) {
            return
        }
        index++
        val next = if (index < showing.size) showing[index] as PopupInfo else null
        // The menu is the token, so onItemHoverExit can cancel this task before its 200 ms delay
        // ends.
        handler.postAtTime(HoverTask(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun onFirstFrameRendered() {
        @Suppress("UNCHECKED_CAST")
        for (entry in (payload as VideoSinkHub).listeners as CopyOnWriteArraySet<ListenerEntry>) {
            val listener = entry.listener
            val executor: Executor = entry.executor
            executor.execute(ListenerCall(listener, 2))
        }
    }

    override fun score(value: Any?): Any? = (value as UnifiedEpisode).number

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsHolder): WindowInsetsHolder {
        val dialog = payload as SheetDialog
        // The previous edge callback is removed before a new one is made, so the behavior holds
        // only the current one.
        val previous = dialog.edgeCallback
        if (previous != null) {
            dialog.behavior.W.remove(previous)
        }
        val created = EdgeToEdgeCallback(dialog.edgeToEdge, insets)
        dialog.edgeCallback = created
        created.setWindow(dialog.window)
        val behavior: BottomSheetBehavior<*> = dialog.behavior
        val callback = dialog.edgeCallback
        val callbacks = behavior.W
        // The contains check keeps the callback from being registered twice.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
        return insets
    }

    override fun onStateChanged(state: Int) {}

    override fun onError(error: SinkException) {
        @Suppress("UNCHECKED_CAST")
        for (entry in (payload as VideoSinkHub).listeners as CopyOnWriteArraySet<ListenerEntry>) {
            // A new PlaybackError is built for each listener.
            val playbackError = PlaybackError.from(error)
            val listener = entry.listener
            entry.executor.execute(DispatchTask(entry, listener, playbackError, 7))
        }
    }

    override fun onFrameDropped() {
        @Suppress("UNCHECKED_CAST")
        for (entry in (payload as VideoSinkHub).listeners as CopyOnWriteArraySet<ListenerEntry>) {
            val listener = entry.listener
            val executor: Executor = entry.executor
            executor.execute(ListenerCall(listener, 1))
        }
    }

    override fun complete(value: Any?): Any? {
        val body = value as HttpBody
        // A null conversion becomes an empty Optional.
        return Optional.ofNullable((payload as BodyConverter).complete(body))
    }

    override fun onCheckedChanged(group: ChipGroup, checkedIds: ArrayList<*>) {
        val chipGroup = payload as ChipGroup
        if (chipGroup.v.a) {
            chipGroup.checkedChipId
            throw NullPointerException()
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val toolbar = payload as Toolbar
        val presenter: MenuPresenterImpl? = toolbar.o.H
        // Menu providers hear that the menu closed only when no overflow menu is showing.
        if (presenter == null || !presenter.isOverflowMenuShowing()) {
            @Suppress("UNCHECKED_CAST")
            for (provider in toolbar.U.q as CopyOnWriteArrayList<MenuProviderEntry>) {
                provider.owner.dispatchMenuClosed()
            }
        }
        val callback: ToolbarMenuCallback? = toolbar.f0
        if (callback != null) {
            callback.onMenuModeChange(menu)
        }
    }

    override fun executeKeyRequest(uuid: UUID, request: KeyRequest): ByteArray {
        val config = payload as DrmConfig
        val scheme = config.scheme
        val licenseUrl = config.licenseUrl
        val challenge = request.data
        // NO_WRAP keeps the encoded challenge on a single line.
        val encoded = Base64.encodeToString(challenge, Base64.NO_WRAP)
        val httpRequest = DrmRequests.keyRequest(scheme, encoded, config.headers, config.extras)
        val builder = StringBuilder("Executing DRM key request type=")
        val type = request.requestType
        var host = "unknown"
        val message = builder.append(
            when (type) {
                Int.MIN_VALUE -> "unknown"
                0 -> "initial"
                1 -> "renewal"
                2 -> "release"
                3 -> "none"
                4 -> "update"
                else -> type.toString()
            }
        ).append(", challengeSize=").append(challenge.size).append(", host=")
        // The host is used only in the log line. The log carries the challenge size, never its
        // bytes.
        var address: WebAddress? = null
        try {
            val parser = AddressParser()
            parser.parse(null, licenseUrl)
            address = parser.build()
        } catch (e: IllegalArgumentException) {
            // The host is logged as unknown.
        }
        if (address != null) {
            val addressHost = address.host
            if (addressHost != null) {
                host = addressHost
            }
        }
        Log.d("PlayerDRM", message.append(host).toString())
        try {
            // The license is extracted from the raw response bytes. Failures are reported as in
            // executeLicenseRequest.
            return DrmRequests.extractLicense(executeLicenseRequest(licenseUrl, httpRequest))
        } catch (e: DrmCallbackException) {
            throw e
        } catch (e: Exception) {
            throw createDrmError(this, licenseUrl, e)
        }
    }

    override fun onReset() {}

    override fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {}

    override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val callback = payload as InitCallback
        // The flag is read under InitState.lock. A load that completes without setting it is
        // reported as a failure.
        val initialized = synchronized(InitState.lock) {
            InitState.initialized
        }
        if (!initialized) {
            callback.onInitializationFailed(IOException(ConcurrentModificationException()))
            return
        }
        callback.onInitialized()
    }

    override fun onLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int,
    ): LoadErrorAction {
        // A null callback is allowed here, and the error is then dropped.
        val callback = payload as InitCallback?
        if (callback != null) {
            callback.onInitializationFailed(error)
        }
        // Initialization load errors are never retried.
        return LoadActions.DONT_RETRY
    }

    override fun onLoadStarted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, retryCount: Int) {}

    override fun onVideoSizeChanged(size: VideoSize) {
        @Suppress("UNCHECKED_CAST")
        for (entry in (payload as VideoSinkHub).listeners as CopyOnWriteArraySet<ListenerEntry>) {
            val listener = entry.listener
            entry.executor.execute(ListenerValueCall(listener, 1, size))
        }
    }

    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        val presenter = payload as MenuPresenterImpl
        // The presenter's own root menu is not treated as a submenu, and its id is not recorded.
        if (menu === presenter.menu) {
            return false
        }
        // The id is recorded before the callback runs, even if the callback declines.
        presenter.openSubMenuId = (menu as SubMenuModel).menuItem.id
        val callback = presenter.callback
        if (callback != null) {
            return callback.onOpenSubMenu(menu)
        }
        return false
    }

    override fun getFlags(): Int = (payload as ContentInfo).flags

    override fun getContentInfo(): ContentInfo = payload as ContentInfo

    override fun onItemHoverExit(menu: MenuModel, item: MenuItem) {
        (payload as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    @Throws(DrmCallbackException::class)
    override fun executeProvisionRequest(uuid: UUID, request: ProvisionRequest): ByteArray {
        val defaultUrl = request.defaultUrl
        val data = request.data
        // The data is appended with '&' as UTF-8 text, so defaultUrl is expected to already carry
        // a query string.
        val url = defaultUrl + "&signedRequest=" + String(data, Charsets.UTF_8)
        val host = Uri.parse(url).host
        Log.d("PlayerDRM", "Executing DRM provision request host=" + (host ?: "unknown"))
        // The provision call is a POST with an empty body.
        val httpRequest = androidx.lifecycle.b1_2(1)
        val body = ByteArray(0)
        val offset = 0L
        // With an offset and count of 0 against an empty array, this check passes.
        Bounds.checkOffsetAndCount(offset, offset, offset)
        httpRequest.n("POST", BytesBody(null, 0, body))
        return executeLicenseRequest(url, httpRequest)
    }

    /**
     * Only tag 11 has its own text form.
     */
    override fun toString(): String = when (tag) {
        11 -> "ContentInfoCompat{" + (payload as ContentInfo) + "}"
        else -> super.toString()
    }

    override fun onPositionChanged(position: Int) {}

    override fun getSource(): Int = (payload as ContentInfo).source

    /**
     * The payload must be a parameterized type whose first argument is a class, as in
     * EnumSet<Foo>. Anything else fails with JsonFailure.
     */
    override fun construct(): Any {
        val type = payload as Type
        if (type !is ParameterizedType) {
            throw JsonFailure("Invalid EnumSet type: " + type.toString())
        }
        val argument = type.actualTypeArguments[0]
        if (argument !is Class<*>) {
            throw JsonFailure("Invalid EnumSet type: " + type.toString())
        }
        // The element type is erased at runtime; any enum type satisfies the compiler here.
        @Suppress("UNCHECKED_CAST")
        return EnumSet.noneOf(argument as Class<RetentionPolicy>)
    }

    override fun applyFont(typeface: Typeface) {
        val helper = payload as CollapsingText
        if (helper.updateTypeface(typeface)) {
            helper.recalculate(false)
        }
    }

    override fun iterator(): Iterator<*> = (payload as List<*>).iterator()

    /**
     * The ApiClient is not kept. Tag 21 sends the request through the second branch of accept.
     */
    constructor(api: ApiClient, request: CallRequest) : this(21, request)

    /**
     * The helper is not kept. Only the loader is stored.
     */
    constructor(loader: ImageLoaderImpl, helper: InputContentCompat) : this(24, loader)

    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri) : this(
        17,
        if (Build.VERSION.SDK_INT >= 25) {
            PlatformInputContent(contentUri, description, linkUri)
        } else {
            InputContentCompat(contentUri, description, linkUri)
        }
    )

    /**
     * Tags 8 and 14 start with a fresh holder or list. Every other tag starts with a null payload.
     */
    constructor(tag: Int) : this(
        tag,
        when (tag) {
            8 -> StateHolder()
            13 -> null
            14 -> CopyOnWriteArrayList<Any?>()
            else -> null
        }
    )

    constructor(info: ContentInfo) : this(11, info)

    constructor(config: DrmConfig) : this(3, config)

    companion object {
        @JvmStatic
        fun buildImageResult(
            chain: InterceptorChain?,
            request: LoadRequest,
            key: CacheKey,
            value: CachedValue,
        ): LoadSuccess {
            val bitmap = value.bitmap
            val resources: Resources = request.context.resources
            val drawable = BitmapDrawable(resources, bitmap)
            val dataSource = ImageSource.MEMORY_CACHE
            val extras = value.extras
            // A missing disk cache key gives null, and a missing sampled flag counts as not
            // sampled.
            val diskCacheKey = extras["coil#disk_cache_key"] as? String
            val isSampled = extras["coil#is_sampled"] as? Boolean ?: false
            // Without a chain, the placeholder is reported as not cached.
            val isPlaceholderCached = chain != null && chain.isPlaceholderCached
            return LoadSuccess(drawable, request, dataSource, key, diskCacheKey, isSampled, isPlaceholderCached)
        }

        @JvmStatic
        fun createDrmError(holder: TaggedHolder, url: String, cause: Exception): DrmCallbackException {
            val uri = Uri.parse(url)
            // An error built here has no headers and a body size of 0.
            return DrmRequests.failure(url, cause, uri, emptyMap(), 0L)
        }
    }
}
