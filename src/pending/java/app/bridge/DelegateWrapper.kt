package app.bridge

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.Window
import androidx.leanback.widget.n_2
import androidx.leanback.widget.q_2
import androidx.leanback.widget.x0_2
import androidx.media3.exoplayer.offline.e_2
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.viewpager2.widget.ViewPager2
import accessibility.ViewCommand
import actionbar.WindowDelegate
import audio.AudioErrorRunnable
import audio.DeviceInfo
import auth.TokenInfo
import callbacks.SharedCallback
import com.lordedex.app.R
import com.lordedex.app.data.api.ServerApiClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.appbar.AppBarLayout
import compat.ObjectsCompat
import connection.InitialScrollRunnable
import connection.TaskQueueHolder
import drm.DrmSessionManager
import format.MediaSource
import format.MimeTypeUtil
import format.Timeline
import format.TrackGroup
import handler.HandlerCompat
import handlers.ResponseHandler
import app.work2.SourceSettingsBinding
import insets.InsetsListener
import insets.ViewCompatHelper
import insets.WindowInsetsCompat
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import java.util.Locale
import json.JsonParser
import media.ActionClickListener
import menu.DrmCheckResult
import menu.MenuCallback
import messages.MessageCallback
import network.DownloadItemState
import network.ResultListener
import profile.InstallCallback
import reedsolomon.GaloisField
import reedsolomon.GaloisPoly
import reedsolomon.ReedSolomonException
import renderers.FormatSupport
import renderers.RendererArray
import renderers.TrackRenderer
import repository.AuthRepository
import source.EventBridge
import source.LoadableMedia
import source.PlaybackGroup
import store.SavedStateStore
import tasks.TaskQueue
import util.Checks
import util.ListenerCollection

/**
 * Wraps a single object; which one is chosen by the constructor, and each method
 * works only with the kind of object it expects.
 */
class DelegateWrapper : ResultListener, ViewCommand, RendererArray, MenuCallback, InstallCallback, InsetsListener,
    EventBridge, SharedCallback {
    /**
     * Each method casts this to the one type it needs. Calling a method on a wrapper built around
     * another type throws ClassCastException.
     */
    @JvmField
    var delegate: Any? = null

    constructor(value: Any?) {
        delegate = value
    }

    constructor()

    constructor(mode: Int) {
        when (mode) {
            7 -> {
                // This builds a main-thread Handler whose messages are asynchronous, so sync
                // barriers do not hold them back.
                val looper = Looper.getMainLooper()
                val handler: Handler
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerCompat.createAsync(looper)
                } else {
                    handler = run {
                        var createdHandler: Handler? = null
                        try {
                            // Below API 28 the asynchronous constructor is hidden and is reached
                            // by reflection. If it cannot be found or invoked, a plain
                            // Handler(looper) is used instead.
                            val constructor = Handler::class.java.getDeclaredConstructor(
                                Looper::class.java,
                                Handler.Callback::class.java,
                                Boolean::class.javaPrimitiveType
                            )
                            createdHandler = constructor.newInstance(looper, null, true) as Handler
                        } catch (exception: IllegalAccessException) {
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", exception)
                        } catch (exception: InstantiationException) {
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", exception)
                        } catch (exception: NoSuchMethodException) {
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", exception)
                        } catch (exception: InvocationTargetException) {
                            // An exception thrown by the constructor itself is not a lookup
                            // failure, so it is rethrown unwrapped instead of falling back.
                            val cause = exception.cause
                            if (cause is RuntimeException) {
                                throw cause
                            }
                            if (cause is Error) {
                                throw cause
                            }
                            throw RuntimeException(cause)
                        }
                        if (createdHandler != null) {
                            createdHandler
                        } else {
                            Handler(looper)
                        }
                    }
                }
                delegate = handler
            }
            11 -> {
                delegate = Any()
                Handler(Looper.getMainLooper(), MessageCallback(0, this))
            }
            23 -> {
                delegate = JsonParser()
            }
            24 -> {
                delegate = ServerApiClient.getFeedbackInstance()
            }
            26 -> {
                delegate = TaskQueueHolder(TaskQueue.DEFAULT_QUEUE)
            }
            else -> {
                delegate = HashMap<Any?, Any?>()
            }
        }
    }

    constructor(resources: Resources) {
        delegate = resources
    }

    constructor(context: Context, mode: Int) {
        when (mode) {
            28 -> {
                // Mode 0 is Context.MODE_PRIVATE. Using the application context keeps the
                // preferences from holding an activity.
                delegate = context.getApplicationContext().getSharedPreferences("lordedex_primary_auth", 0)
            }
            else -> {
                // Every mode except 28 wraps the sign-in storage.
                val storage = BaseActivity.getInstance(context)
                delegate = storage
                storage.prepare()
                val lastSignedInAccount = storage.getValue("defaultGoogleSignInAccount")
                // Stored options are read only when a last signed-in account is recorded.
                // Unparseable JSON is ignored, so construction still succeeds.
                if (!TextUtils.isEmpty(lastSignedInAccount)) {
                    val options = storage.getValue(BaseActivity.buildKey("googleSignInOptions", lastSignedInAccount))
                    if (options != null) {
                        try {
                            GoogleSignInOptions.b(options)
                        } catch (_: JSONException) {
                        }
                    }
                }
            }
        }
    }

    constructor(renderers: Array<TrackRenderer>) {
        // The array is copied so later writes to the caller's array do not change the wrapped
        // renderers. Each renderer receives its index.
        delegate = Arrays.copyOf(renderers, renderers.size)
        for (index in renderers.indices) {
            (delegate as Array<TrackRenderer>)[index].init(index, DrmSessionManager.DEFAULT, ListenerCollection.DEFAULT)
        }
    }

    fun alignToChild(position: Int) {
        val gridLayout = delegate as q_2
        val child = gridLayout.s(position - gridLayout.u)
        if ((gridLayout.z and 3) == 1) {
            gridLayout.D0(gridLayout.y, com.lordedex.app.R(child), child)
        } else {
            gridLayout.x0(child, gridLayout.y)
        }
    }

    fun saveTokens(tokens: TokenInfo) {
        val prefs = delegate as SharedPreferences
        // commit() writes synchronously. These key names must stay in step with loadTokens.
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("token_type", tokens.tokenType)
            .putLong("access_token_expires_at_epoch_ms", tokens.accessTokenExpiresAt)
            .putString("refresh_token", tokens.refreshToken)
            .putLong("refresh_token_expires_at_epoch_ms", tokens.refreshTokenExpiresAt)
            .putString("app_instance_id", tokens.appInstanceId)
            .putString("device_type", tokens.deviceType)
            .putString("user_id", tokens.userId)
            .putString("email", tokens.email)
            .commit()
    }

    @Synchronized
    fun clearAll() {
        val storage = delegate as BaseActivity
        val lock = storage.lock
        // Both this object's monitor and the storage lock are held while clearing, but apply() may
        // finish the disk write after both are released.
        lock.lock()
        try {
            val preferences = storage.preferences
            preferences.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    override fun advancePage(view: View): Boolean {
        val pager = view as ViewPager2
        val binding = delegate as SourceSettingsBinding
        val index = pager.getCurrentItem() + 1
        val scrollView = binding.second as ViewPager2
        if (scrollView.F) {
            scrollView.b(index)
        }
        return true
    }

    override fun onMenuItemSelected(menu: DrmCheckResult, item: MenuItem): Boolean {
        return false
    }

    override fun onLoadError(call: InitialScrollRunnable, exception: IOException) {
        (delegate as ResponseHandler).handleError(exception)
    }

    override fun onResult(response: DownloadItemState) {
        (delegate as ResponseHandler).handleResponse(response)
    }

    fun layoutChild(item: Any?, index: Int, size: Int, row: Int, start: Int) {
        val gridLayout = delegate as q_2
        val alignment = gridLayout.U
        val target = item as View
        var edge = start
        // Either integer extreme means no edge was given. The edge is then taken from the first
        // alignment axis.
        if (edge == Int.MIN_VALUE || edge == Int.MAX_VALUE) {
            if (!gridLayout.S.c) {
                edge = (alignment.first as x0_2).j
            } else {
                val axis = alignment.first as x0_2
                edge = axis.i - axis.k
            }
        }
        val end: Int
        val begin: Int
        // When S.c is set, the child extends backward from the edge. With edge 100 and size 40
        // this gives 60..100 instead of 100..140.
        if (!gridLayout.S.c) {
            end = size + edge
            begin = edge
        } else {
            begin = edge - size
            end = edge
        }
        val top = gridLayout.b1(row) + (alignment.second as x0_2).j - gridLayout.G
        val stateHolder = gridLayout.Z
        // Saved view state is keyed by the adapter index as a string and restored before the child
        // is laid out.
        if ((stateHolder.savedStates as SavedStateStore?) != null) {
            val key = index.toString()
            val array = (stateHolder.savedStates as SavedStateStore).get(key) as SparseArray<Parcelable>?
            if (array != null) {
                target.restoreHierarchyState(array)
            }
        }
        gridLayout.g1(target, row, begin, end, top)
        if (!gridLayout.t.g) {
            gridLayout.C1()
        }
        if ((gridLayout.z and 3) != 1) {
            val scroller = gridLayout.D
            if (scroller != null) {
                val layout = scroller.u
                if (scroller.s) {
                    val pending = scroller.t
                    if (pending != 0) {
                        scroller.t = layout.m1(pending, true)
                    }
                }
                val pending = scroller.t
                if (pending == 0 || pending > 0 && layout.e1() || scroller.t < 0 && (layout.H() == 0 || layout.q.H(0) != null)) {
                    scroller.a = layout.B
                    scroller.j()
                }
            }
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val appBarLayout = delegate as AppBarLayout
        var appliedInsets: WindowInsetsCompat? = null
        // Insets are kept only when the bar fits system windows; otherwise null is stored.
        // Comparing first avoids a layout pass when nothing changed.
        if (ViewCompatHelper.fitsSystemWindows(appBarLayout)) {
            appliedInsets = insets
        }
        if (!ObjectsCompat.equals(appBarLayout.u, appliedInsets)) {
            appBarLayout.u = appliedInsets
            appBarLayout.setWillNotDraw(!(appBarLayout.J != null && appBarLayout.getTopInset() > 0))
            appBarLayout.requestLayout()
        }
        // The insets are returned unchanged, so other listeners and children still receive them.
        return insets
    }

    fun languageLabel(format: MediaSource): String {
        var label: String
        val language = format.language
        val label1 = format.label
        // "und" is the BCP 47 tag for an undetermined language, so it gets no name.
        if (!TextUtils.isEmpty(language) && !("und" == language)) {
            val normalized = Locale.forLanguageTag(language)
            val displayLocale = if (Build.VERSION.SDK_INT >= 24) {
                Locale.getDefault(Locale.Category.DISPLAY)
            } else {
                Locale.getDefault()
            }
            label = normalized.getDisplayName(displayLocale)
            if (!TextUtils.isEmpty(label)) {
                try {
                    // Only the first code point is uppercased, so a surrogate pair counts as one
                    // character, e.g. "français" becomes "Français".
                    val codePointCount = label.offsetByCodePoints(0, 1)
                    label = label.substring(0, codePointCount).uppercase(displayLocale) + label.substring(codePointCount)
                } catch (_: IndexOutOfBoundsException) {
                }
            } else {
                label = ""
            }
        } else {
            label = ""
        }
        val label2 = joinNonEmpty(label, roleLabel(format))
        // format.label is used only when neither a language name nor any role text was produced.
        if (TextUtils.isEmpty(label2)) {
            return if (TextUtils.isEmpty(label1)) "" else label1
        } else {
            return label2
        }
    }

    fun roleLabel(format: MediaSource): String {
        val resources = delegate as Resources
        // Each set flag appends one role in a fixed order: alternate, supplementary, commentary,
        // closed captions. 1088 tests two bits, 64 and 1024, for captions.
        var role = if ((format.roleFlags and 2) != 0) {
            resources.getString(R.string.exo_track_role_alternate)
        } else {
            ""
        }
        if ((format.roleFlags and 4) != 0) {
            role = joinNonEmpty(role, resources.getString(R.string.exo_track_role_supplementary))
        }
        if ((format.roleFlags and 8) != 0) {
            role = joinNonEmpty(role, resources.getString(R.string.exo_track_role_commentary))
        }
        if ((format.roleFlags and 1088) != 0) {
            return joinNonEmpty(role, resources.getString(R.string.exo_track_role_closed_captions))
        }
        return role
    }

    fun bindItem(position: Int, append: Boolean, result: Array<Any?>, disappearing: Boolean): Int {
        val gridLayout = delegate as q_2
        val view = gridLayout.y.d(position - gridLayout.u)
        val layoutParams = view.getLayoutParams() as n_2
        gridLayout.q.L(view)
        // Removed items are neither added nor updated, but they are still returned through
        // result[0] and measured.
        if (!layoutParams.viewHolder.isRemoved()) {
            if (disappearing) {
                if (append) {
                    gridLayout.b(view, -1, true)
                } else {
                    gridLayout.b(view, 0, true)
                }
            } else if (append) {
                gridLayout.b(view, -1, false)
            } else {
                gridLayout.b(view, 0, false)
            }
            val visibility = gridLayout.F
            if (visibility != -1) {
                view.setVisibility(visibility)
            }
            val scroller = gridLayout.D
            if (scroller != null) {
                val layout = scroller.u
                if (!scroller.s && scroller.t != 0) {
                    var it = if (scroller.t > 0) {
                        layout.B + layout.Q
                    } else {
                        layout.B - layout.Q
                    }
                    var childView: View? = null
                    // This steps by Q from B in the direction of t's sign. One unit of t is used
                    // up for each visible child (which must also be focusable when R() holds). The
                    // walk stops at the first position with no child.
                    while (scroller.t != 0) {
                        val child = scroller.b.B.s(it)
                        if (child != null) {
                            if (child.getVisibility() == 0 && (!com.lordedex.app.R() || child.hasFocusable())) {
                                layout.B = it
                                if (scroller.t > 0) {
                                    scroller.t = scroller.t - 1
                                } else {
                                    scroller.t = scroller.t + 1
                                }
                                childView = child
                            }
                            if (scroller.t > 0) {
                                it += layout.Q
                            } else {
                                it -= layout.Q
                            }
                        } else {
                            break
                        }
                    }
                    if (childView != null && com.lordedex.app.R()) {
                        // Bit 32 is set only while requestFocus runs and is cleared right after.
                        layout.z = layout.z or 32
                        childView.requestFocus()
                        layout.z = layout.z and 32.inv()
                    }
                }
            }
            val flags = gridLayout.z
            if ((flags and 3) != 1) {
                if (position == gridLayout.B && gridLayout.D == null) {
                    gridLayout.T0()
                }
            } else if ((flags and 4) == 0) {
                val focusPending = flags and 16
                if (focusPending == 0 && position == gridLayout.B) {
                    gridLayout.T0()
                } else if (focusPending != 0 && position >= gridLayout.B && view.hasFocusable()) {
                    gridLayout.B = position
                    gridLayout.z = gridLayout.z and 16.inv()
                    gridLayout.T0()
                }
            }
            gridLayout.i1(view)
        }
        result[0] = view
        val size = if (gridLayout.r == 0) {
            q_2.Y0(view)
        } else {
            q_2.X0(view)
        }
        return size
    }

    /** Corrects [received] in place and returns the number of corrected symbols. */
    @Throws(ReedSolomonException::class)
    fun decodeReedSolomon(syndromeCount: Int, received: IntArray): Int {
        // Leading zero coefficients are dropped only for evaluation, e.g. [0, 0, 5, 3] becomes [5,
        // 3], and an all-zero input becomes [0]. Corrections are still written into received, so
        // positions are counted from its full length.
        var coefficients = received
        val galoisField = delegate as GaloisField
        // An empty codeword has no polynomial and is rejected before any work.
        if (received.size == 0) {
            throw IllegalArgumentException()
        }
        if (received.size > 1 && received[0] == 0) {
            var firstNonZero = 1
            while (true) {
                if (firstNonZero >= received.size || received[firstNonZero] != 0) {
                    break
                }
                firstNonZero++
            }
            if (firstNonZero == received.size) {
                coefficients = intArrayOf(0)
            } else {
                val trimmed = IntArray(received.size - firstNonZero)
                System.arraycopy(received, firstNonZero, trimmed, 0, trimmed.size)
                coefficients = trimmed
            }
        }
        val syndromes = IntArray(syndromeCount)
        var allZero = true
        for (i in 0 until syndromeCount) {
            // Syndrome i is the polynomial evaluated at the exponent-table entry for generatorBase
            // + i.
            val eval = galoisField.expTable[galoisField.generatorBase + i]
            var syndrome = 0
            // At zero only the constant (last) coefficient survives. At one every power is 1, so
            // the value is the XOR of all coefficients. Otherwise Horner's rule runs from index 0,
            // the highest degree.
            if (eval == 0) {
                syndrome = coefficients[coefficients.size - 1]
            } else if (eval == 1) {
                for (coefficient in coefficients) {
                    syndrome = syndrome xor coefficient
                }
            } else {
                syndrome = coefficients[0]
                var j = 1
                while (j < coefficients.size) {
                    syndrome = galoisField.multiply(eval, syndrome) xor coefficients[j]
                    j++
                }
            }
            // Syndromes are stored in reverse, so index 0 holds the highest-degree term, the same
            // highest-first order used for received.
            syndromes[(syndromeCount - 1) - i] = syndrome
            if (syndrome != 0) {
                allZero = false
            }
        }
        // All syndromes zero means the input is already a codeword, so nothing is changed and 0 is
        // returned.
        if (allZero) {
            return 0
        }
        val poly = GaloisPoly(galoisField, syndromes)
        // Extended Euclid runs on x^syndromeCount and the syndrome polynomial. The swap below
        // makes remainder the one of lower degree.
        var remainder = galoisField.buildMonomial(syndromeCount, 1)
        var base = poly
        var polyT1 = galoisField.zero
        var polyT = galoisField.one
        if (remainder.degree() >= base.degree()) {
            val oldRemainder = remainder
            remainder = base
            base = oldRemainder
        }
        // The loop ends once the remainder's degree drops below syndromeCount / 2. With 10
        // syndromes it stops at degree 4 or less.
        while (remainder.degree() * 2 >= syndromeCount) {
            // A zero remainder before that bound means the syndromes cannot be solved, and this is
            // reported as a decode failure.
            if (remainder.isZero()) {
                throw ReedSolomonException("r_{i-1} was zero")
            }
            var quotient = galoisField.zero
            val inverseCoefficient = galoisField.inverse(remainder.getCoefficient(remainder.degree()))
            // This is long division of base by remainder. Each step cancels base's leading term
            // and records that monomial in quotient.
            while (base.degree() >= remainder.degree() && !base.isZero()) {
                val scalar = base.degree() - remainder.degree()
                val magnitude = galoisField.multiply(base.getCoefficient(base.degree()), inverseCoefficient)
                quotient = quotient.addOrSubtract(galoisField.buildMonomial(scalar, magnitude))
                base = base.addOrSubtract(remainder.multiplyByMonomial(scalar, magnitude))
            }
            // t_new = q * t + t_prev. In a characteristic-2 field, addition and subtraction are
            // the same operation.
            val polyT2 = quotient.multiply(polyT).addOrSubtract(polyT1)
            val oldBase = base
            // The division must leave a strictly lower degree, or the outer loop could not make
            // progress.
            if (oldBase.degree() >= remainder.degree()) {
                throw IllegalStateException("Division algorithm failed to reduce polynomial? r: $oldBase, rLast: $remainder")
            }
            val oldRemainder = remainder
            val oldT = polyT
            remainder = oldBase
            base = oldRemainder
            polyT1 = oldT
            polyT = polyT2
        }
        // Both polynomials are scaled by 1 / sigmaTilde(0) so the locator has constant term 1. A
        // zero here has no inverse and ends decoding.
        val sigmaTildeAtZero = polyT.getCoefficient(0)
        if (sigmaTildeAtZero == 0) {
            throw ReedSolomonException("sigmaTilde(0) was zero")
        }
        val inverse = galoisField.inverse(sigmaTildeAtZero)
        val locations = polyT.multiplyScalar(inverse)
        val errorEvaluator = remainder.multiplyScalar(inverse)
        // A degree-1 locator 1 + c*x has c as its only error locator, so the root search is
        // skipped.
        val errorPositions = if (locations.degree() == 1) {
            intArrayOf(locations.getCoefficient(1))
        } else {
            var count = 0
            val result = IntArray(locations.degree())
            var i = 1
            // Roots are found by trying every nonzero field element, and each root's inverse is an
            // error locator. Finding fewer roots than the degree means the word cannot be
            // corrected.
            while (i < galoisField.size && count < locations.degree()) {
                if (locations.evaluateAt(i) == 0) {
                    result[count] = galoisField.inverse(i)
                    count++
                }
                i++
            }
            if (count != locations.degree()) {
                throw ReedSolomonException("Error locator degree does not match number of roots")
            }
            result
        }
        val errorMagnitudes = IntArray(errorPositions.size)
        for (i in errorPositions.indices) {
            // Forney's formula: the magnitude is evaluator(X^-1) divided by the product, over the
            // other errors, of (1 + X_j * X^-1).
            val position = galoisField.inverse(errorPositions[i])
            var denominator = 1
            for (j in errorPositions.indices) {
                if (i != j) {
                    val term = galoisField.multiply(errorPositions[j], position)
                    // Flipping the low bit adds 1 in a characteristic-2 field, e.g. 6 becomes 7
                    // and 7 becomes 6.
                    val termPlusOne = if ((term and 1) == 0) {
                        term or 1
                    } else {
                        term and 1.inv()
                    }
                    denominator = galoisField.multiply(denominator, termPlusOne)
                }
            }
            errorMagnitudes[i] = galoisField.multiply(errorEvaluator.evaluateAt(position), galoisField.inverse(denominator))
            // With a nonzero generator base, the magnitude takes an extra factor of X^-1.
            if (galoisField.generatorBase != 0) {
                errorMagnitudes[i] = galoisField.multiply(errorMagnitudes[i], position)
            }
        }
        for (i in errorPositions.indices) {
            val lastIndex = received.size - 1
            val location = errorPositions[i]
            // Zero has no logarithm, so a zero locator cannot map to a position.
            if (location == 0) {
                throw IllegalArgumentException()
            }
            // The locator's logarithm counts back from the last symbol, e.g. with 26 symbols a log
            // of 3 marks index 22. A negative result would point before the start of the word.
            val errorPosition = lastIndex - galoisField.logTable[location]
            if (errorPosition < 0) {
                throw ReedSolomonException("Bad error location")
            }
            // Adding the magnitude (XOR) restores the symbol in place.
            received[errorPosition] = received[errorPosition] xor errorMagnitudes[i]
        }
        return errorPositions.size
    }

    fun getVisibleEnd(): Int {
        val layoutManager = delegate as q_2
        return layoutManager.t.b() + layoutManager.u
    }

    override fun onMenuClosed(menu: DrmCheckResult) {
        val windowDelegate = delegate as WindowDelegate
        val callback: Window.Callback = windowDelegate.windowCallback
        // A menu still showing is reported closed. Otherwise it is reported opened, but only when
        // onPreparePanel agrees.
        if (windowDelegate.toolbarWrapper.toolbar.isMenuShowing()) {
            callback.onPanelClosed(108, menu)
        } else if (callback.onPreparePanel(0, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    override fun getRendererCapabilities(): Array<FormatSupport?> {
        val renderers = delegate as Array<TrackRenderer>
        // Capabilities share indices with the renderers.
        val capabilities = arrayOfNulls<FormatSupport>(renderers.size)
        var index = 0
        while (index < renderers.size) {
            capabilities[index] = renderers[index].getCapabilities()
            index++
        }
        return capabilities
    }

    fun getDecoratedStart(position: Int): Int {
        val gridLayout = delegate as q_2
        val view = gridLayout.s(position - gridLayout.u)
        return if ((gridLayout.z and 262144) != 0) {
            gridLayout.s.b(view)
        } else {
            gridLayout.s.e(view)
        }
    }

    override fun onContinueLoadingRequested(source: LoadableMedia) {
        val mediaPeriod = delegate as ActionClickListener
        mediaPeriod.callback.onContinueLoadingRequested(mediaPeriod)
    }

    fun measureChildSize(position: Int): Int {
        val layoutManager = delegate as q_2
        val view = layoutManager.s(position - layoutManager.u)
        // The bounds rect is one shared instance overwritten on every call, so its result must be
        // read before the next call.
        val bounds = q_2.c0
        layoutManager.B(view, bounds)
        return if (layoutManager.r == 0) {
            bounds.width()
        } else {
            bounds.height()
        }
    }

    fun buildTrackLabel(format: MediaSource): String {
        val resources = delegate as Resources
        val sampleMimeType = format.sampleMimeType
        val bitrate = format.bitrate
        val channelCount = format.channelCount
        val height = format.height
        val width = format.width
        val codecs = format.codecs
        var mediaType = MimeTypeUtil.trackTypeOf(sampleMimeType)
        // When the MIME type gives no track type, codecs are tried first, then dimensions (2),
        // then channel count or sample rate (1). -1 means unset.
        if (mediaType == -1) {
            mediaType = if (MimeTypeUtil.videoMimeTypeOf(codecs) != null) {
                2
            } else if (MimeTypeUtil.audioMimeTypeOf(codecs) != null) {
                1
            } else if (width != -1 || height != -1) {
                2
            } else if (channelCount != -1 || format.sampleRate != -1) {
                1
            } else {
                -1
            }
        }
        val trackName = if (mediaType == 2) {
            val role = roleLabel(format)
            val resolution = if (width != -1 && height != -1) {
                resources.getString(R.string.exo_track_resolution, width, height)
            } else {
                ""
            }
            val bitrateLabel = if (bitrate != -1) {
                // Converts bits per second to megabits, e.g. 1500000 gives 1.5.
                resources.getString(R.string.exo_track_bitrate, bitrate / 1000000.0f)
            } else {
                ""
            }
            joinNonEmpty(role, resolution, bitrateLabel)
        } else if (mediaType == 1) {
            val language = languageLabel(format)
            // 1 channel is mono, 2 is stereo, 6 or 7 is 5.1 and 8 is 7.1. Any other positive count
            // is generic surround.
            val channels = if (channelCount != -1 && channelCount >= 1) {
                if (channelCount != 1) {
                    if (channelCount != 2) {
                        if (channelCount != 6 && channelCount != 7) {
                            if (channelCount != 8) {
                                resources.getString(R.string.exo_track_surround)
                            } else {
                                resources.getString(R.string.exo_track_surround_7_point_1)
                            }
                        } else {
                            resources.getString(R.string.exo_track_surround_5_point_1)
                        }
                    } else {
                        resources.getString(R.string.exo_track_stereo)
                    }
                } else {
                    resources.getString(R.string.exo_track_mono)
                }
            } else {
                ""
            }
            val bitrateLabel = if (bitrate != -1) {
                resources.getString(R.string.exo_track_bitrate, bitrate / 1000000.0f)
            } else {
                ""
            }
            joinNonEmpty(language, channels, bitrateLabel)
        } else {
            languageLabel(format)
        }
        // With no label parts, the raw language tag is shown in the unknown-track text, or the
        // plain unknown text is used when that tag is blank.
        return if (!trackName.isEmpty()) {
            trackName
        } else {
            val trackLabel = format.language
            if (trackLabel == null || trackLabel.trim { it <= ' ' }.isEmpty()) {
                resources.getString(R.string.exo_track_unknown)
            } else {
                resources.getString(R.string.exo_track_unknown_name, trackLabel)
            }
        }
    }

    /**
     * Empty parts are skipped and the rest are joined pairwise with the exo_item_list format, e.g.
     * ("", "Stereo", "1.50 Mbps") joins only the last two.
     */
    fun joinNonEmpty(vararg parts: String): String {
        var label = ""
        for (index in parts.indices) {
            val label1 = parts[index]
            if (!label1.isEmpty()) {
                if (TextUtils.isEmpty(label)) {
                    label = label1
                } else {
                    label = (delegate as Resources).getString(R.string.exo_item_list, label, label1)
                }
            }
        }
        return label
    }

    override fun release() {
        val renderers = delegate as Array<TrackRenderer>
        var index = 0
        while (index < renderers.size) {
            renderers[index].release()
            index++
        }
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun size(): Int {
        return (delegate as Array<TrackRenderer>).size
    }

    fun onAudioSinkError(error: Exception) {
        Checks.logError("MediaCodecAudioRenderer", "Audio sink error", error)
        val eventDispatcher = (delegate as DeviceInfo).eventDispatcher
        val handler = eventDispatcher.handler as Handler?
        if (handler != null) {
            handler.post(AudioErrorRunnable(eventDispatcher, error, 1))
        }
    }

    override fun onResultReceived(code: Int, data: Any?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Only codes 6, 7 and 8 are logged as errors, with data taken as the cause. Unknown codes
        // log an empty message, but every code is still forwarded.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    fun submitTask(timeline: Timeline) {
        (delegate as AuthRepository).executor.execute(e_2(this, 3, timeline))
    }

    fun finishPreparation() {
        val mediaPeriod = delegate as ActionClickListener
        // Only the call that brings the count to zero builds the track groups; earlier calls
        // return here.
        mediaPeriod.pendingPrepareCount -= 1
        if (mediaPeriod.pendingPrepareCount > 0) {
            return
        }
        // The first pass sizes the array and the second fills it in wrapper order. Wrappers with 2
        // and 3 groups give 5 slots, and the second wrapper's groups land at 2..4.
        var length = 0
        for (wrapper in mediaPeriod.sampleStreamWrappers) {
            wrapper.checkPrepared()
            length += wrapper.trackGroups.length
        }
        val trackGroups = arrayOfNulls<TrackGroup>(length)
        var index = 0
        for (wrapper in mediaPeriod.sampleStreamWrappers) {
            wrapper.checkPrepared()
            val count = wrapper.trackGroups.length
            var trackIndex = 0
            while (trackIndex < count) {
                wrapper.checkPrepared()
                trackGroups[index] = wrapper.trackGroups.get(trackIndex)
                trackIndex++
                index++
            }
        }
        mediaPeriod.trackGroups = PlaybackGroup(trackGroups)
        mediaPeriod.callback.onPrepared(mediaPeriod)
    }

    fun syncBarrier() {
        // The empty block returns only after any thread holding the delegate's monitor has
        // released it. It also makes that thread's writes inside the lock visible here.
        synchronized(delegate as Any) {
        }
    }

    fun copyValuesToMap(values: HashMap<*, *>) {
        for (entry in values.entries) {
            val key = entry.key as String
            val value = entry.value
            val target = delegate as HashMap<String, Any?>
            if (value == null) {
                target[key] = null
                continue
            }
            val type: Class<*> = value.javaClass
            // Boxed primitives, strings and their object arrays are stored as they are. Primitive
            // arrays are boxed, e.g. IntArray becomes Array<Int>.
            if (type != Boolean::class.javaObjectType && type != Byte::class.javaObjectType &&
                type != Int::class.javaObjectType && type != Long::class.javaObjectType &&
                type != Float::class.javaObjectType && type != Double::class.javaObjectType &&
                type != String::class.java && type != Array<Boolean>::class.java &&
                type != Array<Byte>::class.java && type != Array<Int>::class.java &&
                type != Array<Long>::class.java && type != Array<Float>::class.java &&
                type != Array<Double>::class.java && type != Array<String>::class.java
            ) {
                if (type == BooleanArray::class.java) {
                    target[key] = (value as BooleanArray).toTypedArray()
                    continue
                }
                if (type == ByteArray::class.java) {
                    target[key] = (value as ByteArray).toTypedArray()
                    continue
                }
                if (type == IntArray::class.java) {
                    target[key] = (value as IntArray).toTypedArray()
                    continue
                }
                if (type == LongArray::class.java) {
                    target[key] = (value as LongArray).toTypedArray()
                    continue
                }
                if (type == FloatArray::class.java) {
                    target[key] = (value as FloatArray).toTypedArray()
                    continue
                }
                if (type != DoubleArray::class.java) {
                    // Any other type throws, leaving entries copied before it in the map.
                    throw IllegalArgumentException("Key " + key + "has invalid type " + type)
                }
                target[key] = (value as DoubleArray).toTypedArray()
                continue
            }
            target[key] = value
        }
    }

    fun loadTokens(): TokenInfo? {
        val prefs = delegate as SharedPreferences
        val accessToken = prefs.getString("access_token", null)?.trim()?.toString()
        val refreshToken = prefs.getString("refresh_token", null)?.trim()?.toString().orEmpty()
        // The default covers a missing key. The ifBlank below also covers a stored empty value.
        val tokenType = prefs.getString("token_type", "Bearer").orEmpty()
        val accessExpires = prefs.getLong("access_token_expires_at_epoch_ms", 0L)
        val refreshExpires = prefs.getLong("refresh_token_expires_at_epoch_ms", 0L)
        val appInstanceId = prefs.getString("app_instance_id", null)?.trim()?.toString().orEmpty()
        val deviceType = prefs.getString("device_type", null)?.trim()?.toString().orEmpty()
        // A blank user id or email becomes null, not an empty string.
        val userId = prefs.getString("user_id", null)?.trim()?.toString()?.takeIf { it.isNotBlank() }
        val email = prefs.getString("email", null)?.trim()?.toString()?.takeIf { it.isNotBlank() }

        // A session is restored only with a refresh token, a positive refresh expiry, an app
        // instance id and a device type; if any is missing, null is returned. The access token
        // alone may be empty.
        return if (refreshToken.isBlank() || refreshExpires <= 0L || appInstanceId.isBlank() || deviceType.isBlank()) {
            null
        } else {
            // Access expiry is clamped to 0 or more, so a negative stored value reads as 0.
            TokenInfo(
                accessToken.orEmpty(),
                tokenType.ifBlank { "Bearer" },
                accessExpires.coerceAtLeast(0L),
                refreshToken,
                refreshExpires,
                appInstanceId,
                deviceType,
                userId,
                email
            )
        }
    }

    companion object {
        @JvmField
        var instance: DelegateWrapper? = null

        @JvmField
        var secondaryInstance: DelegateWrapper? = null

        @JvmStatic
        fun getInstance(context: Context): DelegateWrapper {
            synchronized(DelegateWrapper::class.java) {
                // The application context is used so the shared instance never holds an activity.
                // The monitor is reentrant, so the nested lock below does not deadlock.
                return fromApplicationContext(context.getApplicationContext())
            }
        }

        /** Returns the shared sign-in storage wrapper, creating it on first use. */
        @JvmStatic
        fun fromApplicationContext(context: Context): DelegateWrapper {
            synchronized(DelegateWrapper::class.java) {
                val current = instance
                if (current != null) {
                    return current
                }
                // Mode 0 is not 28, so this wraps the sign-in storage rather than the auth
                // preferences.
                val created = DelegateWrapper(context, 0)
                instance = created
                return created
            }
        }
    }
}
