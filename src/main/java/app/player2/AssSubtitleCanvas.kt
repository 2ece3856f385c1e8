/*
 * Draws libass subtitle images from an AssHandler over the video and lets them be scaled as a
 * group without moving them off their intended anchor. AssHandler's video-time callback drives
 * onVideoTime, which asks a reflectively created executor to render asynchronously. Rendered
 * frames arrive in onFrameRendered, get stored in frameSource, and trigger a posted invalidate.
 * onDraw then groups the frame's images into lines and matches each line to an active script event
 * to pick a scale anchor. scriptMetadata and normalization come from setScriptMetadata, and
 * subtitleScale comes from setSubtitleScale; these are shared between the render thread and the UI
 * thread through volatile fields.
 */
package app.player2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.Log
import android.view.View
import com.lordedex.app.ui.player.PlayerActivity
import io.github.peerless2012.ass.media.AssHandler
import java.lang.reflect.Method
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import app.player2.ActiveEventLayout as ScriptEvent
import app.player2.AssScriptMetadata as ScriptMetadata
import app.player2.GroupDraft as CueLineGroupDraft

/**
 * Overlay view that draws the ASS subtitle bitmaps produced by the native
 * libass wrapper. Interacts with hidden APIs on [AssHandler] via reflection.
 */
class AssSubtitleCanvas(
    activity: PlayerActivity,
    private val assHandler: AssHandler,
) : View(activity, null, 0) {

    /**
     * Holds the tag regexes used for placement parsing and static forwarders that let other types
     * reach private members of a given canvas.
     */
    companion object {
        /**
         * Captures the single digit after \an, which resolveGroupRenderPlans reads as a numpad
         * alignment.
         */
        @JvmField
        val ALIGNMENT_TAG = Regex("\\\\an(\\d)")

        /**
         * Captures the x and y of \pos(x,y), with signs and decimals allowed; for example,
         * \pos(960,540) yields 960 and 540.
         */
        @JvmField
        val POSITION_TAG = Regex("\\\\pos\\(([-\\d.]+),([-\\d.]+)\\)")

        /**
         * Groups 1 and 2 are the start point of \move and the optional trailing pair is a time
         * range; callers read only groups 1 and 2, so a moving event is placed at its start point.
         */
        @JvmField
        val MOVE_TAG = Regex("\\\\move\\(([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)(?:,([-\\d.]+),([-\\d.]+))?\\)")

        /** Matches style names like "1 - normal". */
        @JvmField
        val NUMBERED_NORMAL_STYLE = Regex("\\d+\\s*-\\s*normal.*")

        /**
         * Whether a style name denotes ordinary dialogue. With [strict] set, only the
         * well-known dialogue names count.
         */
        @JvmStatic
        fun isDialogueStyle(styleName: String, strict: Boolean): Boolean {
            // The literals are lowercase, so callers trim and lowercase the name first; "default",
            // "dialogue" and "opsubtitles" all pass in both modes.
            if (styleName.startsWith("default") || styleName.contains("dialog") || styleName.contains("subtitle")) {
                return true
            }
            // In non-strict mode every name except a numbered-normal one counts, so "signs" gives
            // true but "2 - normal" gives false.
            if (strict) return false
            return !NUMBERED_NORMAL_STYLE.matches(styleName)
        }

        // Entry points for CanvasCallback and CanvasValueSupplier.
        @JvmStatic
        fun renderFrame(canvas: AssSubtitleCanvas, timeUs: Long) = canvas.onVideoTime(timeUs)

        @JvmStatic
        fun onFrameChanged(canvas: AssSubtitleCanvas, frame: Any?) = canvas.onFrameRendered(frame)

        /**
         * Each forwarder reads a lazy reflective property, so the first call performs the lookup
         * and throws if the class or member is absent.
         */
        @JvmStatic
        fun findShutdownMethod(canvas: AssSubtitleCanvas): Method = canvas.shutdownMethod

        @JvmStatic
        fun resolveBitmapAlphaEnum(canvas: AssSubtitleCanvas): Any = canvas.assTexBitmapAlpha

        @JvmStatic
        fun findExecutorConstructor(canvas: AssSubtitleCanvas): Any = canvas.executorConstructor

        @JvmStatic
        fun findAsyncRenderFrameMethod(canvas: AssSubtitleCanvas): Method = canvas.asyncRenderFrameMethod
    }

    /**
     * Accessor cache keyed by the last image class seen; extractBitmap refills it, and onDraw
     * reads the X, Y and colour getters after extractBitmap has run for the same image.
     */
    private var cachedClass: Class<*>? = null
    private var getXMethod: Method? = null
    private var getYMethod: Method? = null
    private var getColorMethod: Method? = null
    private var getBitmapMethod: Method? = null

    /** Reflect-owned AssEventExecutor instance for the current renderSource. */
    private var executor: Any? = null
    /** The render source the executor was created for. */
    private var renderSource: Any? = null
    /** Latest video time, fed by AssHandler's video-time callback. */
    @Volatile
    private var videoTimeUs: Long = 0L
    /** Most recently rendered frame. */
    @Volatile
    private var frameSource: Any? = null
    /** Metadata of the active ASS script. */
    @Volatile
    private var scriptMetadata: ScriptMetadata? = null

    /**
     * Reused for every draw; filtering smooths bitmaps when a scaled destination rectangle is
     * used.
     */
    private val paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        isFilterBitmap = true
        isDither = true
    }
    /**
     * Destination rectangle reused for each scaled draw in onDraw to avoid allocating per image.
     */
    private val dstRect = RectF()

    /** Minimum pixel tolerance used when grouping and aligning subtitle lines. */
    private val groupAlignmentTolerancePx by lazy { 6f * resources.displayMetrics.density }

    // Reflection helpers (lazy)
    private val renderGetter by lazy {
        // Made accessible because the getter may be a non-public declared method.
        resolveRenderGetter().apply { isAccessible = true }
    }
    private val renderCallbackField by lazy {
        // The private renderCallback field of AssHandler is written directly in attach and detach.
        AssHandler::class.java.getDeclaredField("renderCallback").apply { isAccessible = true }
    }
    private val executorClass by lazy {
        Class.forName("io.github.peerless2012.ass.AssEventExecutor")
    }
    private val executorConstructor by lazy {
        // Takes the first declared constructor; setRenderSource calls it with the render source as
        // its only argument.
        executorClass.declaredConstructors.first().apply { isAccessible = true }
    }
    private val asyncRenderFrameMethod by lazy {
        // Matched by name only and invoked with the time in microseconds, the BITMAP_ALPHA texture
        // type and a frame callback.
        executorClass.methods.first { it.name == "asyncRenderFrame" }
    }
    private val shutdownMethod by lazy {
        executorClass.methods.first { it.name == "shutdown" }
    }
    private val assTexTypeClass by lazy {
        Class.forName("io.github.peerless2012.ass.AssTextureType")
    }
    private val assTexBitmapAlpha by lazy {
        // The BITMAP_ALPHA constant is looked up by name from the texture-type enum and passed on
        // every render request.
        java.lang.Enum.valueOf(assTexTypeClass as Class<out Enum<*>>, "BITMAP_ALPHA")
    }
    private val frameChangedMethod by lazy {
        // firstOrNull is used, so a frame type without getFrameChanged gives null and every frame
        // is then treated as changed.
        io.github.peerless2012.ass.media.type.StatedAssFrame::class.java.methods
            .firstOrNull { it.name == "getFrameChanged" && it.parameterCount == 0 }
    }
    private val frameImagesMethod by lazy {
        io.github.peerless2012.ass.media.type.AssFrame::class.java.methods
            .first { it.name == "getImages" && it.parameterCount == 0 }
    }

    /**
     * Searches declared methods first, which include non-public ones, and then public inherited
     * ones; first() throws if neither has a no-argument getRenderSource.
     */
    private fun resolveRenderGetter(): Method {
        val declared = AssHandler::class.java.declaredMethods.filter {
            it.name == "getRenderSource" && it.parameterCount == 0
        }
        return declared.firstOrNull()
            ?: AssHandler::class.java.methods.first {
                it.name == "getRenderSource" && it.parameterCount == 0
            }
    }

    init {
        // Clears the skip-draw flag so onDraw is invoked on invalidate.
        setWillNotDraw(false)
    }

    /**
     * Installs this view's render callback on the current render source and
     * subscribes to video-time updates.
     */
    override fun onAttachedToWindow() {
        // Binds the executor to the handler's current render source, then routes both the
        // handler's frame callback and its video-time updates to this view.
        super.onAttachedToWindow()
        val src = renderGetter.invoke(assHandler)
        setRenderSource(src)
        renderCallbackField.set(assHandler, renderCallback)
        assHandler.setVideoTimeCallback { timeUs -> onVideoTime(timeUs) }
    }

    override fun onDetachedFromWindow() {
        // Unsubscribing first stops onVideoTime from seeing a changed source and recreating an
        // executor while teardown nulls renderSource.
        assHandler.setVideoTimeCallback(null)
        renderCallbackField.set(assHandler, null)
        executor?.let {
            // Shutdown failures are swallowed so detaching always completes.
            runCatching { shutdownMethod.invoke(it) }
        }
        executor = null
        renderSource = null
        super.onDetachedFromWindow()
    }

    fun setRenderSource(source: Any?) {
        // Uses identity comparison; the same source object keeps its executor, while any different
        // object, including null, replaces it.
        if (source === renderSource) return
        // Dispose the previous executor first
        executor?.let {
            runCatching { shutdownMethod.invoke(it) }
        }
        executor = null
        renderSource = source
        if (source != null) {
            // A null source leaves executor null, so onVideoTime returns without requesting a
            // render.
            executor = executorConstructor.newInstance(source)
        }
    }

    /**
     * Posted from the render thread so that invalidate runs on the UI thread.
     */
    private val frameCallback = Runnable { invalidate() }

    /** Receives frames through AssHandler's render callback field. */
    private val renderCallback: (Any?) -> Unit = { frame -> onFrameRendered(frame) }

    /** Receives frames produced by asyncRenderFrame. */
    private val asyncFrameCallback: (Any?) -> Unit = { frame -> onFrameRendered(frame) }

    /**
     * Called on each video-time update: follows render-source changes and asks the
     * executor to render the frame for that time.
     */
    private fun onVideoTime(timeUs: Long) {
        // Stored for resolveGroupRenderPlans, which converts it to milliseconds to choose active
        // events.
        videoTimeUs = timeUs
        // The source is re-read on every tick, so a source swapped inside AssHandler gets a fresh
        // executor on the next time update.
        val source = renderGetter.invoke(assHandler)
        if (source !== renderSource) {
            setRenderSource(source)
        }
        val currentExecutor = executor ?: return
        // Reflection or render errors are discarded; that tick simply produces no frame.
        runCatching {
            asyncRenderFrameMethod.invoke(currentExecutor, timeUs, assTexBitmapAlpha, asyncFrameCallback)
        }
    }

    /**
     * Handles a rendered frame on the render thread and posts a redraw to the UI thread.
     * Unchanged frames are skipped.
     */
    private fun onFrameRendered(frame: Any?) {
        // A frameChanged value of exactly 0 drops the frame and keeps the previous one; null or
        // non-Int values fall through and the frame is used.
        if (frame != null) {
            val frameChanged = frameChangedMethod?.invoke(frame) as? Int
            if (frameChanged == 0) return
            val images = frameImagesMethod.invoke(frame) as? Array<*> ?: emptyArray<Any>()
            for (img in images) {
                if (img == null) continue
                // Prepare the bitmaps on this worker thread so onDraw() does not wait for them.
                extractBitmap(img)?.prepareToDraw()
            }
        }
        // A null frame is still stored and still triggers a redraw, and onDraw then draws nothing.
        // The post is skipped when handler is null, such as before the view is attached.
        frameSource = frame
        handler?.post(frameCallback)
    }

    fun setScriptMetadata(metadata: ScriptMetadata?) {
        scriptMetadata = metadata
        // Any non-null metadata with no usable font size, or null metadata, resets normalization
        // to 1.
        normalization = metadata?.let { normalizationFor(it) } ?: 1.0f
        Log.d(
            "LordeDexAssCanvas",
            "setScriptMetadata: dialogues=${metadata?.dialogues?.size ?: 0}, styles=${metadata?.styles?.size ?: 0}, normalization=$normalization",
        )
        invalidate()
    }

    @Volatile
    private var normalization: Float = 1.0f

    /**
     * Scale that brings the script's dialogue font size to the target fraction of the
     * reference height, or null when no usable font size is known.
     */
    private fun normalizationFor(metadata: ScriptMetadata): Float? {
        // The reference height is PlayResY when positive, then the video height; with neither, no
        // normalization applies.
        val referenceHeight = metadata.playResY
            ?.takeIf { it > 0 }
            ?: assHandler.videoSize.height.takeIf { it > 0 }
            ?: return null
        val stylesByName = metadata.stylesByName
        // Counts events with \pos or \move; together with the numbered-normal count, this decides
        // which target range applies below.
        val positionedCount = metadata.dialogues.count { dialogue ->
            POSITION_TAG.containsMatchIn(dialogue.text) || MOVE_TAG.containsMatchIn(dialogue.text)
        }
        val numberedNormalCount = metadata.dialogues.count { dialogue ->
            NUMBERED_NORMAL_STYLE.matches(dialogue.style.trim().lowercase(Locale.ROOT))
        }
        // Collects fontSize/referenceHeight for each event whose style has a positive size and
        // counts as dialogue in non-strict mode.
        val dialogueSamples = metadata.dialogues.asSequence()
            .mapNotNull { dialogue ->
                val fontSize = stylesByName[dialogue.style]?.fontSize?.takeIf { it > 0f }
                if (fontSize != null && isDialogueStyle(dialogue.style.trim().lowercase(Locale.ROOT), false)) {
                    fontSize to referenceHeight
                } else {
                    null
                }
            }
            .map { (fontSize, scriptHeight) -> fontSize / scriptHeight }
            .toList()
        // The largest dialogue ratio wins; if none exists, the largest ratio over all styles is
        // used, and with no positive sizes the result is null.
        val fontRatio = dialogueSamples.maxOrNull()
            ?: stylesByName.values
                .mapNotNull { style -> style.fontSize?.takeIf { it > 0f }?.let { it / referenceHeight } }
                .maxOrNull()
            ?: return null
        if (fontRatio <= 0f) return null
        // Scripts without explicit placement or numbered styles get a larger target size.
        val plainScript = positionedCount == 0 && numberedNormalCount == 0
        // Target ratio divided by the font ratio, then clamped. For a ratio of 0.05, a plain
        // script gives about 2.09 (inside 0.8–2.2), while other scripts give about 1.85, clamped
        // to 1.65.
        return ((if (plainScript) 0.10462963f else 0.09259259f) / fontRatio)
            .coerceIn(if (plainScript) 0.8f else 1.08f, if (plainScript) 2.2f else 1.65f)
    }

    fun setSubtitleScale(scale: Float) {
        // For example, 5.0 becomes 3.0. Changes under 0.01 are ignored so repeated calls do not
        // cause redraws.
        val clamped = scale.coerceIn(0.35f, 3.0f)
        if (abs(clamped - subtitleScale) < 0.01f) return
        subtitleScale = clamped
        postInvalidateOnAnimation()
    }

    @Volatile
    private var subtitleScale: Float = 1.0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Reads the images again from the stored frame, so the view repaints from frameSource
        // rather than from any bitmaps prepared earlier.
        val source = frameSource ?: return
        // The frame's images are read via reflection.
        val images = frameImagesMethod.invoke(source) as? Array<*> ?: emptyArray<Any>()
        val parsedBitmaps = images.mapNotNull { img ->
            if (img == null) return@mapNotNull null
            val bmp = extractBitmap(img) ?: return@mapNotNull null
            // Relies on extractBitmap having just refreshed the accessor cache for this image's
            // class; images without a position are dropped.
            val x = (getXMethod?.invoke(img) as? Int)?.toFloat() ?: return@mapNotNull null
            val y = (getYMethod?.invoke(img) as? Int)?.toFloat() ?: return@mapNotNull null
            val w = bmp.width.toFloat()
            val hImg = bmp.height.toFloat()
            // A missing colour gives 0, and after alpha inversion below that becomes opaque black.
            val c = (getColorMethod?.invoke(img) as? Int) ?: 0
            CueDrawData(bmp, x, y, w, hImg, c)
        }
        // Every parsed bitmap is placed in a group, and plans are resolved once per distinct
        // group.
        val groups = buildCueLineGroups(parsedBitmaps)
        val groupPlans = if (groups.isEmpty()) {
            emptyMap()
        } else {
            resolveGroupRenderPlans(groups.values.distinct())
        }

        for (draw in parsedBitmaps) {
            // Worked example: 0xFFFFFF00 gives r=g=b=255 and a=0, which becomes paint colour
            // 0xFFFFFFFF. Canvas tints alpha-only bitmaps with this colour.
            val a = draw.frameColor and 0xFF
            val r = (draw.frameColor shr 24) and 0xFF
            val g = (draw.frameColor shr 16) and 0xFF
            val b = (draw.frameColor shr 8) and 0xFF
            // libass packs colours as RRGGBBAA with inverted alpha (0 = opaque, 255 = transparent)
            paint.color = ((255 - a) shl 24) or (r shl 16) or (g shl 8) or b

            // A bitmap with no group is drawn at its native position.
            val line = groups[draw]
            if (line == null) {
                canvas.drawBitmap(draw.bitmap, draw.x, draw.y, paint)
                continue
            }

            // Used when no plan is recorded for the line; it has the same effective scale but uses
            // only the geometric anchors.
            val plan = groupPlans[line]
                ?: GroupRenderPlan(
                    scale = (subtitleScale * normalization).coerceIn(0.35f, 3.0f),
                    horizontalAnchor = line.anchor,
                    verticalAnchor = line.defaultAlignment(),
                    normalizedAnchorX = null,
                    normalizedAnchorY = null,
                )
            // A scale within 0.01 of 1 keeps native placement, which avoids resampling.
            if (abs(plan.scale - 1f) < 0.01f) {
                canvas.drawBitmap(draw.bitmap, draw.x, draw.y, paint)
                continue
            }

            // An event's normalized \pos or \move point takes priority, mapped into view pixels;
            // otherwise the chosen edge or centre of the line is used.
            val anchorX = plan.normalizedAnchorX?.let { it * width } ?: when (plan.horizontalAnchor) {
                HorizontalAlignment.LEFT -> line.left
                HorizontalAlignment.CENTER -> line.centerX
                HorizontalAlignment.RIGHT -> line.right
            }
            val anchorY = plan.normalizedAnchorY?.let { it * height } ?: when (plan.verticalAnchor) {
                VerticalAlignment.TOP -> line.top
                VerticalAlignment.MIDDLE -> line.centerY
                VerticalAlignment.BOTTOM -> line.bottom
            }
            // Each bitmap's offset from the anchor is scaled, so the whole line grows around the
            // anchor. With anchor 540, x=440 and scale 1.5, the result is x=390, and a
            // 200-pixel-wide image then spans 300 pixels.
            val scaledX = anchorX + (draw.x - anchorX) * plan.scale
            val scaledY = anchorY + (draw.y - anchorY) * plan.scale
            dstRect.set(
                scaledX,
                scaledY,
                scaledX + draw.width * plan.scale,
                scaledY + draw.height * plan.scale,
            )
            canvas.drawBitmap(draw.bitmap, null, dstRect, paint)
        }
    }

    /**
     * Clusters bitmaps into visual lines, classifies each line's horizontal anchor and whether it
     * looks like bottom-centred dialogue, and maps each bitmap to its line.
     */
    private fun buildCueLineGroups(parsedBitmaps: List<CueDrawData>): Map<CueDrawData, CueLineGroup> {
        if (parsedBitmaps.isEmpty()) return emptyMap()

        val lines = mutableListOf<List<CueDrawData>>()
        // Sorting top to bottom and then left to right makes each bitmap join the first compatible
        // bucket found in reading order.
        parsedBitmaps
            .sortedWith(compareBy<CueDrawData>({ it.centerY }, { it.x }))
            .forEach { bitmap ->
                val target = lines.firstOrNull { bucket ->
                    val avgCenterY = bucket.map { it.centerY }.average().toFloat()
                    // Tolerances grow with the tallest bitmap in the bucket. For a height of 40
                    // and a 12-pixel base tolerance, centres may differ by 18 pixels and gaps may
                    // reach 70 pixels.
                    val maxHeight = bucket.maxOfOrNull { it.height } ?: bitmap.height
                    val minLeft = bucket.minOf { it.x }
                    val maxRight = bucket.maxOf { it.right }
                    val horizontalGap = when {
                        bitmap.right < minLeft -> minLeft - bitmap.right
                        bitmap.x > maxRight -> bitmap.x - maxRight
                        else -> 0f
                    }
                    // Both conditions must hold; bitmaps that overlap the bucket horizontally have
                    // a gap of 0.
                    abs(bitmap.centerY - avgCenterY) <= max(
                        groupAlignmentTolerancePx,
                        maxHeight * 0.45f,
                    ) && horizontalGap <= max(
                        groupAlignmentTolerancePx,
                        1.75f * maxHeight,
                    )
                }
                if (target != null) {
                    (target as MutableList).add(bitmap)
                } else {
                    lines += mutableListOf(bitmap)
                }
            }

        val groups = lines.map { members ->
            val left = members.minOf { it.x }
            val top = members.minOf { it.y }
            val right = members.maxOf { it.right }
            val bottom = members.maxOf { it.bottom }
            val centerX = (left + right) / 2f
            val centerY = members.map { it.centerY }.average().toFloat()
            val maxHeight = members.maxOfOrNull { it.height } ?: 0f
            // Checks run in order: centre within max(tolerance, 8% of width) of mid-view, right
            // edge at or past 88%, left edge at or before 12%, and otherwise CENTER. On a
            // 1920-pixel view, the centre window is ±153.6 pixels.
            val anchor = when {
                width > 0 && abs(centerX - width / 2f) <= max(groupAlignmentTolerancePx, width * 0.08f) ->
                    HorizontalAlignment.CENTER
                width > 0 && right >= width * 0.88f -> HorizontalAlignment.RIGHT
                width > 0 && left <= width * 0.12f -> HorizontalAlignment.LEFT
                else -> HorizontalAlignment.CENTER
            }
            // Marks centred lines whose bottom lies in the lowest 26% of the view as
            // dialogue-looking; zero view dimensions never qualify.
            val hasDialogueTypicalCenteredGeometry =
                height > 0 &&
                    bottom >= height * 0.74f &&
                    width > 0 &&
                    centerX >= width * 0.12f &&
                    centerX <= width * 0.88f &&
                    anchor == HorizontalAlignment.CENTER
            CueLineGroupDraft(
                members = members.toList(),
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                centerX = centerX,
                centerY = centerY,
                maxHeight = maxHeight,
                anchor = anchor,
                isFallbackDialogueGroup = hasDialogueTypicalCenteredGeometry,
            )
        }
        // This list holds the same draft objects as groups, so the flags set below are visible
        // when groups is read afterwards.
        val sortedGroups = groups.sortedWith(compareBy<CueLineGroupDraft>({ it.centerY }, { it.left }))

        // A line directly adjacent to a dialogue line is treated as dialogue too.
        for (index in 0 until sortedGroups.lastIndex) {
            val current = sortedGroups[index]
            val next = sortedGroups[index + 1]
            // Only a dialogue line followed by a non-dialogue line is examined. Because each newly
            // flagged line becomes the current line on the next pass, flags spread down through
            // stacked lines.
            if (!current.isFallbackDialogueGroup || next.isFallbackDialogueGroup) continue

            val verticalGap = next.centerY - current.centerY
            val maxUpperGap = max(groupAlignmentTolerancePx, current.maxHeight * 1.35f)
            val adjacentCenters = abs(current.centerX - next.centerX) <=
                max(groupAlignmentTolerancePx, current.maxHeight)
            val sameAnchor = current.anchor == next.anchor ||
                (current.anchor == HorizontalAlignment.CENTER && next.anchor == HorizontalAlignment.CENTER)

            // The next line must sit below the current one by no more than 1.35 times its tallest
            // height, with roughly aligned centres.
            if (verticalGap in 0f..maxUpperGap && adjacentCenters && sameAnchor) {
                next.isFallbackDialogueGroup = true
            }
        }

        // Built as a LinkedHashMap so iteration follows group order; every member bitmap points to
        // the same line object.
        val groupsByBitmap = LinkedHashMap<CueDrawData, CueLineGroup>()
        for (group in groups) {
            val lineGroup = CueLineGroup(
                members = group.members,
                left = group.left,
                top = group.top,
                right = group.right,
                bottom = group.bottom,
                centerX = group.centerX,
                centerY = group.centerY,
                maxHeight = group.maxHeight,
                anchor = group.anchor,
                isFallbackDialogueGroup = group.isFallbackDialogueGroup,
            )
            group.members.forEach { member -> groupsByBitmap[member] = lineGroup }
        }
        return groupsByBitmap
    }

    /**
     * Parses the script events active at the current time into anchors and normalized positions,
     * then pairs each line group with the best-scoring event or a dialogue fallback.
     */
    private fun resolveGroupRenderPlans(groups: List<CueLineGroup>): Map<CueLineGroup, GroupRenderPlan> {
        var activeEvents: List<ScriptEvent> = emptyList()
        // Converts the latest video time to milliseconds, floored at 0.
        val timeMs = (videoTimeUs / 1000L).coerceAtLeast(0L)
        val metadata = scriptMetadata
        if (metadata != null) {
            // Script dimensions fall back from PlayRes to the video size and then to the view
            // size; if either stays non-positive, no events are considered.
            val scriptWidth = metadata.playResX
                ?.takeIf { it > 0 }
                ?: assHandler.videoSize.width.takeIf { it > 0 }
                ?: width
            val scriptHeight = metadata.playResY
                ?.takeIf { it > 0 }
                ?: assHandler.videoSize.height.takeIf { it > 0 }
                ?: height
            if (scriptWidth > 0 && scriptHeight > 0) {
                activeEvents = metadata.dialogues.asSequence()
                    .filter { dialogue -> dialogue.isActiveAt(timeMs) }
                    .mapNotNull { dialogue ->
                        val text = dialogue.text
                        // \anN follows the numpad layout; 2 (bottom centre) is the ASS default.
                        val alignment = ALIGNMENT_TAG.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 2
                        // Numpad mapping examples: \an9 gives column (9-1)%3=2, so RIGHT and TOP;
                        // \an4 gives LEFT and MIDDLE. \an0 is rejected.
                        if (alignment !in 1..9) return@mapNotNull null
                        // \pos takes precedence over \move. With PlayRes 1920x1080, \pos(960,540)
                        // normalizes to 0.5 and 0.5.
                        val placement = POSITION_TAG.find(text) ?: MOVE_TAG.find(text)
                        ScriptEvent(
                            anchor = when ((alignment - 1) % 3) {
                                0 -> HorizontalAlignment.LEFT
                                2 -> HorizontalAlignment.RIGHT
                                else -> HorizontalAlignment.CENTER
                            },
                            verticalAnchor = when {
                                alignment >= 7 -> VerticalAlignment.TOP
                                alignment >= 4 -> VerticalAlignment.MIDDLE
                                else -> VerticalAlignment.BOTTOM
                            },
                            normalizedAnchorX = placement?.groupValues?.get(1)?.toFloatOrNull()
                                ?.let { it / scriptWidth },
                            normalizedAnchorY = placement?.groupValues?.get(2)?.toFloatOrNull()
                                ?.let { it / scriptHeight },
                            isDialogueLike = isDialogueStyle(dialogue.style.trim().lowercase(Locale.ROOT), false),
                            hasExplicitPlacement = placement != null,
                        )
                    }
                    .toList()
            }
        }
        // The fallback pool contains only dialogue-styled events that have no explicit placement.
        val dialogueEvents = activeEvents.filter { it.isDialogueLike && !it.hasExplicitPlacement }
        return groups.associateWith { group ->
            val matchedEvent = activeEvents.scoreEventsForGroup(group)
            // Without a positional match, fall back to a dialogue event that has no \pos/\move.
            val event = matchedEvent ?: dialogueEvents.fallbackEventForGroup(group)
            // Every group gets the same scale; only the anchors differ from group to group.
            val effectiveScale = (subtitleScale * normalization).coerceIn(0.35f, 3.0f)
            // Logs once per draw, for the first group only.
            if (group === groups.first()) {
                Log.d(
                    "LordeDexAssCanvas",
                    "resolveGroupRenderPlans: subtitleScale=$subtitleScale, normalization=$normalization, effectiveScale=$effectiveScale, activeEvents=${activeEvents.size}, chosenEvent=${event != null}",
                )
            }
            GroupRenderPlan(
                scale = effectiveScale,
                horizontalAnchor = event?.anchor ?: group.anchor,
                verticalAnchor = event?.verticalAnchor ?: group.defaultAlignment(),
                normalizedAnchorX = event?.normalizedAnchorX,
                normalizedAnchorY = event?.normalizedAnchorY,
            )
        }
    }

    /**
     * Keeps the highest score of at least 1.1; an anchor-only match with a fitting vertical
     * position scores 1.4, so it passes.
     */
    private fun List<ScriptEvent>.scoreEventsForGroup(group: CueLineGroup): ScriptEvent? =
        map { event -> event to matchScore(group, event) }
            .filter { it.second >= 1.1f }
            .maxByOrNull { it.second }
            ?.first

    /**
     * Keeps the highest fallback score of at least 1.0.
     */
    private fun List<ScriptEvent>.fallbackEventForGroup(group: CueLineGroup): ScriptEvent? =
        map { event -> event to fallbackScore(group, event) }
            .filter { it.second >= 1.0f }
            .maxByOrNull { it.second }
            ?.first

    /** Scores how well an event's placement fits a rendered line group; -1 means no match. */
    private fun matchScore(group: CueLineGroup, event: ScriptEvent): Float {
        // Anchors that differ are allowed only for placed events, and those get a smaller bonus of
        // 0.9. Worked example: a centred group at x=0.55 against \pos x=0.5 gives
        // 1-0.05/0.18+1.15≈1.87, adding a BOTTOM fit gives 2.02, and the dialogue bonus brings it
        // to 2.27.
        if (width <= 0 || height <= 0) return -1f
        val sameAnchor = group.anchor == event.anchor
        if (!sameAnchor && !event.hasExplicitPlacement) return -1f
        val anchorBonus = if (sameAnchor) 1.15f else 0.9f
        // The horizontal position comes from the group's own anchor, but the vertical edge comes
        // from the event's alignment.
        val groupX = when (group.anchor) {
            HorizontalAlignment.LEFT -> group.left
            HorizontalAlignment.CENTER -> group.centerX
            HorizontalAlignment.RIGHT -> group.right
        } / width
        val groupY = when (event.verticalAnchor) {
            VerticalAlignment.TOP -> group.top
            VerticalAlignment.MIDDLE -> group.centerY
            VerticalAlignment.BOTTOM -> group.bottom
        } / height

        val eventX = event.normalizedAnchorX
        // Any normalized distance greater than 0.18 on either axis disqualifies the event.
        val horizontalScore = if (eventX != null) {
            val dx = abs(groupX - eventX)
            if (dx > 0.18f) return -1f
            1.0f - dx / 0.18f + anchorBonus
        } else {
            anchorBonus + 0.1f
        }
        val eventY = event.normalizedAnchorY
        // Without a y coordinate, the group must lie in the band named by the event: top within
        // 28%, middle between 28% and 74%, or bottom at or past 74%.
        var score = if (eventY != null) {
            val dy = abs(groupY - eventY)
            if (dy > 0.18f) return -1f
            1.0f - dy / 0.18f + horizontalScore
        } else {
            val fits = when (event.verticalAnchor) {
                VerticalAlignment.TOP -> group.top / height <= 0.28f
                VerticalAlignment.MIDDLE -> (group.centerY / height).let { it > 0.28f && it < 0.74f }
                VerticalAlignment.BOTTOM -> group.bottom / height >= 0.74f
            }
            if (!fits) return -1f
            horizontalScore + 0.15f
        }

        // Adds 0.25 when both the event style and the group geometry look like dialogue.
        if (event.isDialogueLike && group.isFallbackDialogueGroup) {
            score += 0.25f
        }
        return score
    }

    /** Scores an unplaced dialogue event as a fallback for a line group; -1 means no match. */
    private fun fallbackScore(group: CueLineGroup, event: ScriptEvent): Float {
        // Scores only unplaced dialogue events whose horizontal anchor matches the group's.
        if (width <= 0 || height <= 0 || !event.isDialogueLike || event.hasExplicitPlacement) return -1f
        if (group.anchor != event.anchor) return -1f
        val top = group.top / height
        val bottom = group.bottom / height
        val centerY = group.centerY / height
        // Example: a centred dialogue line flagged as dialogue with bottom at 0.9 scores
        // 1.35+0.25+0.1=1.7 for a BOTTOM event.
        return when (event.verticalAnchor) {
            VerticalAlignment.TOP -> {
                if (centerY > 0.62f) return -1f
                var score = if (top <= 0.42f) 1.25f else 1.0f
                if (group.anchor == HorizontalAlignment.CENTER) score += 0.1f
                score
            }
            // Middle events accept any centre between 25% and 75% with a flat score of 1.0.
            VerticalAlignment.MIDDLE -> if (centerY in 0.25f..0.75f) 1.0f else -1f
            VerticalAlignment.BOTTOM -> {
                if (centerY < 0.38f) return -1f
                var score = if (group.isFallbackDialogueGroup) 1.35f else 1.0f
                if (bottom >= 0.58f) score += 0.25f
                if (group.anchor == HorizontalAlignment.CENTER) score += 0.1f
                score
            }
        }
    }

    /**
     * A non-positive height returns BOTTOM. Otherwise a top fraction at or below 0.28 gives TOP, a
     * bottom fraction at or above 0.74 gives BOTTOM, and anything else gives MIDDLE.
     */
    private fun CueLineGroup.defaultAlignment(): VerticalAlignment =
        when {
            height <= 0 -> VerticalAlignment.BOTTOM
            (top / height.toFloat()) <= 0.28f -> VerticalAlignment.TOP
            (bottom / height.toFloat()) >= 0.74f -> VerticalAlignment.BOTTOM
            else -> VerticalAlignment.MIDDLE
        }

    /**
     * Reads the bitmap of a frame image via reflection, caching the accessors per class.
     */
    private fun extractBitmap(img: Any): Bitmap? {
        val cls = img.javaClass
        // Lookups repeat only when the image class changes; getMethod throws if any of the four
        // getters is missing.
        if (cachedClass != cls) {
            cachedClass = cls
            getXMethod = cls.getMethod("getX")
            getYMethod = cls.getMethod("getY")
            getColorMethod = cls.getMethod("getColor")
            getBitmapMethod = cls.getMethod("getBitmap")
        }
        // A non-Bitmap result yields null, and the caller then skips the image.
        return getBitmapMethod?.invoke(img) as? Bitmap
    }
}
