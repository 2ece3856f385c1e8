/*
 * Packs many unrelated roles into one class: a constructor fixes kind and value, and most methods
 * cast value to the type their role needs, so calling a method meant for another role throws
 * ClassCastException. The main shared state is the kind-16 list of t3.a_2 entries: n keeps it
 * sorted by b, indexForTime, g, r and the method b search it, p exposes it, and v and clear trim
 * it. Other methods work on a wrapped ContentInfo.Builder, ActionMenuView, Constructor or
 * LinkedHashSet, or accept sends value as a request through a binder.
 */
package app.scroll

import android.content.ClipData
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.work.impl.WorkDatabase
import app.scroll.a2_2
import app.scroll.s1_2
import app.scroll.t1_2
import app.scroll.x0_2
import app.scroll.y0_2
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// Each instance plays one of several roles; kind tells which one, value holds the state of that role.
open class ValueWrapper :
    a2_2, t1_2, d.b_2, h7.i_2, m8.a_2, m.k_2, n.m_2, q2.a_2, r0.d_2, s9.m_2, u2.j0_2, t3.e_2 {
    /**
     * Fixed by the constructor, for example 24 for audio attributes, 9 for the work database, 21
     * for a view, 8 for the thread pool, 19 for the content info builder and 27 for the payload.
     * Besides the kind-only constructor, accept is the only method that branches on it: 7 takes
     * one path and every other kind takes the other.
     */
    val kind: Int
    /**
     * Never reassigned after construction. Each method casts it without checking, so its runtime
     * type must match the method called.
     */
    val value: Any?

    constructor(kind: Int, value: Any?) {
        this.kind = kind
        this.value = value
    }

    /**
     * Builds platform AudioAttributes with content type 0, flags 0 and usage 1, and adds one extra
     * builder call on API 29 and two more on API 32 and up.
     */
    constructor(attributes: s1.c_2) {
        kind = 24
        val builder = AudioAttributes.Builder()
            .setContentType(0)
            .setFlags(0)
            .setUsage(1)
        if (Build.VERSION.SDK_INT >= 29) n.l1_2.m(builder)
        if (Build.VERSION.SDK_INT >= 32) {
            r2.k_2.k(builder)
            r2.k_2.e(builder)
        }
        value = builder.build()
    }

    constructor(workDatabase: WorkDatabase) {
        kind = 9
        value = workDatabase
    }

    constructor(view: View) {
        kind = 21
        if (Build.VERSION.SDK_INT >= 30) {
            val controller = r0.z_2(view)
            controller.b = view
            value = controller
        } else {
            value = r0.x_2(view)
        }
    }

    /**
     * Kind chooses the starting state: 10 is a LinkedHashSet for removeRoute, 16 is an empty list
     * for the time-entry methods, 22 is the shared ra.a_2.e, 23 is built from this on API 26 and
     * up or from an older variant, 25 is ba.d_2(6) for setEnabledState, and any other kind is
     * g2.q_2(14), which f returns.
     */
    constructor(kind: Int) {
        this.kind = kind
        value = when (kind) {
            10 -> LinkedHashSet<hc.i0_2>()
            16 -> ArrayList<Any>()
            22 -> ra.a_2.e
            23 ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s0.o_2(this)
                else s0.n_2(this)
            25 -> ba.d_2(6)
            else -> g2.q_2(14)
        }
    }

    /**
     * No core threads and no upper bound. SynchronousQueue hands each task straight to an idle
     * thread or forces a new one, and idle threads end after 60 seconds.
     */
    constructor(threadFactory: ic.a_2) {
        kind = 8
        value = ThreadPoolExecutor(
            0, Int.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            SynchronousQueue(), threadFactory
        )
    }

    constructor(data: ClipData, flags: Int) {
        kind = 19
        value = f2.x_2.k(data, flags)
    }

    constructor(client: t7.a_2, payload: u7.w_2) {
        kind = 27
        value = payload
    }

    /**
     * Locks this instance during the removal, since LinkedHashSet itself does no locking.
     */
    @Synchronized
    fun removeRoute(route: hc.i0_2) {
        (value as LinkedHashSet<hc.i0_2>).remove(route)
    }

    /**
     * Works only on objects from the kind constructor's fallback branch, which stores a g2.q_2.
     */
    override fun f(): s1_2 = value as g2.q_2

    /**
     * Returns how many leading entries have b at most time, which is also the index of the first
     * entry whose b is later. It relies on n keeping the list sorted. For b values 0, 10 and 20
     * and time 10 it returns 2, and it returns list.size when no entry is later.
     */
    fun indexForTime(time: Long): Int {
        val list = value as ArrayList<t3.a_2>
        var j = 0
        while (j < list.size) {
            if (time < list[j].b) break
            j++
        }
        return j
    }

    fun findStateBefore(id: Int): s0.m_2? {
        return null
    }

    fun findStateAfter(id: Int): s0.m_2? {
        return null
    }

    override fun build(): r0.g_2 {
        return r0.g_2(l5.k_2((value as ContentInfo.Builder).build()))
    }

    /**
     * Returns false when the ActionMenuView has no O. Otherwise O must be a ValueWrapper holding a
     * Toolbar. The first entry in toolbar.U.q whose a.o() is true marks the item as handled. If
     * none does, the toolbar's W, when set, gets the item through onMenuItemSelected with feature
     * id 0.
     */
    override fun c(menu: m.m_2, item: MenuItem): Boolean {
        val listener = (value as ActionMenuView).O ?: return false
        val toolbar = (listener as ValueWrapper).value as Toolbar

        var handled = false
        for (provider in toolbar.U.q as CopyOnWriteArrayList<*>) {
            if ((provider as k1.d0_2).a.o()) {
                handled = true
                break
            }
        }
        if (!handled) {
            val callback = toolbar.W
            handled = if (callback != null) (callback as g.o0_2).a.e.onMenuItemSelected(0, item) else false
        }
        return handled
    }

    /**
     * Empties the list in place, which for the time-entry role drops every entry.
     */
    override fun clear() {
        (value as ArrayList<*>).clear()
    }

    override fun h(): Int {
        return (value as x0_2).let {
            it.n - it.L()
        }
    }

    fun performAction(id: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    override fun s(): Int {
        return (value as x0_2).K()
    }

    override fun setExtras(bundle: Bundle?) {
        return f2.x_2.x(value as ContentInfo.Builder, bundle)
    }

    override fun t(uri: Uri?) {
        return f2.x_2.w(value as ContentInfo.Builder, uri)
    }

    override fun x(flags: Int) {
        return f2.x_2.v(value as ContentInfo.Builder, flags)
    }

    /**
     * Finds the next boundary after time. If time precedes every entry, that is the first b.
     * Otherwise it is the first later b, unless the previous entry's d is set and lies strictly
     * between time and that b, in which case d is returned. An empty list gives Long.MIN_VALUE.
     * With entries (b 0, d 5) and (b 10, d unset), time 3 returns 5 and time 7 returns 10.
     */
    override fun g(time: Long): Long {
        val list = value as ArrayList<t3.a_2>
        if (list.isEmpty()) return Long.MIN_VALUE
        if (time < list[0].b) return list[0].b
        var i = 1
        while (i < list.size) {
            val entry = list[i]
            val startTime = entry.b
            val nextStart = entry.b
            if (time < startTime) {
                val previousEnd = list[i - 1].d
                return if (previousEnd != -9223372036854775807L &&
                    previousEnd > time && previousEnd < nextStart) previousEnd else nextStart
            }
            i++
        }
        val lastEnd = (k9.r_2.k(list) as t3.a_2).d
        return if (lastEnd != -9223372036854775807L && time < lastEnd) lastEnd else Long.MIN_VALUE
    }

    override fun a(time: Long): Int {
        if (time < 0) return 0
        return -1
    }

    /**
     * Takes the record from the tail of C; an empty C only logs a warning. It then looks up the
     * fragment by the record's o through c.f and passes the record's p and the result's o and p to
     * that fragment's A. A fragment that is not found also only logs a warning.
     */
    override fun d(result: Any?) {
        val activityResult = result as d.a_2
        val fragmentManager = value as k1.j0_2
        val launched = fragmentManager.C.pollLast() as k1.g0_2? ?: run {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val fragmentId = launched.o
        val requestCode = launched.p
        val fragment = fragmentManager.c.f(fragmentId)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $fragmentId")
            return
        }
        fragment.A(requestCode, activityResult.o, activityResult.p)
    }

    /**
     * Both branches write the service's interface token, marshal value into a parcel and transact
     * with code 1. Kind 7 writes a 0 or 1 null marker before the request, sends with flag 1
     * (FLAG_ONEWAY, so no reply parcel) and completes taskSource with null at once. Other kinds
     * first write a binder built from taskSource, always write the request, wait for a reply and
     * rethrow any remote exception through readException.
     */
    override fun accept(client: Any?, completion: Any?) {
        when (kind) {
            7 -> {
                val apiClient = client as k7.c_2
                val taskSource = completion as c8.e_2
                val service = apiClient.q() as k7.a_2
                val request = value as i7.i_2?
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.d)
                val ignored = w7.a_2.a
                if (request == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    request.writeToParcel(parcel, 0)
                }
                // Recycling in finally returns the pooled parcel even when transact throws.
                try {
                    service.c.transact(1, parcel, null, 1)
                } finally {
                    parcel.recycle()
                }
                taskSource.b(null)
            }
            else -> {
                val apiClient = client as y7.m1_2
                val taskSource = completion as c8.e_2
                val binder = k4.g_2(taskSource)
                val service = apiClient.q() as y7.n1_2
                val request = value as u7.w_2
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.c)
                val ignored = y7.k_2.a
                parcel.writeStrongBinder(binder)
                parcel.writeInt(1)
                request.writeToParcel(parcel, 0)
                val reply = Parcel.obtain()
                // Both parcels go back to the pool even if transact or readException throws.
                try {
                    service.b.transact(1, parcel, reply, 0)
                    reply.readException()
                } finally {
                    parcel.recycle()
                    reply.recycle()
                }
            }
        }
    }

    override fun i(error: u2.l0) {
        val renderer = value as u2.l_2
        renderer.M0 = renderer.e(error, error.o, false, 7001)
    }

    override fun j() {
        val renderer = value as u2.l_2
        if (renderer.m1 != null) {
            renderer.z0(0, 1)
        }
    }

    /**
     * The method l subtracts the view's left margin from C(view), and u adds the right margin to
     * F(view). Both require the layout params to be a y0_2, a MarginLayoutParams subtype, or the
     * cast throws.
     */
    override fun l(view: View): Int {
        val marginLayoutParams: ViewGroup.MarginLayoutParams = view.getLayoutParams() as y0_2
        return (value as x0_2).C(view) - marginLayoutParams.leftMargin
    }

    override fun u(view: View): Int {
        val marginLayoutParams: ViewGroup.MarginLayoutParams = view.getLayoutParams() as y0_2
        return (value as x0_2).F(view) + marginLayoutParams.rightMargin
    }

    /**
     * Returns a from the last entry that started at or before time. It returns k9.z0_2.s instead
     * when nothing has started yet, or when that entry's d is set and time has reached it. With
     * (0,5) and (10,unset), time 3 gives the first entry's a, and time 7 gives k9.z0_2.s.
     */
    override fun b(time: Long): k9.i0_2 {
        val i = indexForTime(time)
        if (i == 0) return k9.z0_2.s
        val entry = (value as ArrayList<t3.a_2>)[i - 1]
        val endTime = entry.d
        return if (endTime != -9223372036854775807L && time >= endTime) k9.z0_2.s else entry.a
    }

    override fun k(index: Int): Long {
        v1.b_2.d(index == 0)
        return 0L
    }

    /**
     * Finds the latest boundary at or before time. A time equal to a later entry's b returns that
     * b. Otherwise it returns the previous entry's d if d is set and already passed, else that
     * entry's b. An empty list, or a time before the first b, returns -9223372036854775807. With
     * (0,5) and (10,unset), time 3 gives 0 and time 7 gives 5.
     */
    override fun r(time: Long): Long {
        val list = value as ArrayList<t3.a_2>
        if (list.isEmpty() || time < list[0].b) return -9223372036854775807L
        var i = 1
        while (i < list.size) {
            val startTime = list[i].b
            if (time == startTime) return startTime
            if (time < startTime) {
                val previous = list[i - 1]
                val previousEnd = previous.d
                return if (previousEnd != -9223372036854775807L && previousEnd <= time) previousEnd else previous.b
            }
            i++
        }
        val last = k9.r_2.k(list) as t3.a_2
        val lastEnd = last.d
        return if (lastEnd != -9223372036854775807L && time >= lastEnd) lastEnd else last.b
    }

    /**
     * For non-negative times it returns the wrapped list itself, so callers see later changes to
     * it. Negative times get an immutable empty list.
     */
    override fun p(time: Long): List<*> {
        return if (time >= 0L) value as List<*>
        else Collections.emptyList<Any>()
    }

    override fun z(): Int {
        return 1
    }

    override fun q(index: Int): View? {
        return (value as x0_2).w(index)
    }

    /**
     * Acts only when m1 is set. It posts u2.f0_2, carrying the surface and the current
     * elapsedRealtime, to the Handler in Y0.p, skipping the post if that Handler is null. It sets
     * p1 whether or not the post happened.
     */
    override fun e() {
        val renderer = value as u2.l_2
        val surface = renderer.m1
        surface?.let {
            val dispatcher = renderer.Y0
            val handler = dispatcher.p as Handler?
            if (handler != null) {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                handler.post(u2.f0_2(dispatcher, surface, elapsedRealtime))
            }
            renderer.p1 = true
        }
    }

    /**
     * Invokes the wrapped no-argument Constructor reflectively. An exception thrown inside the
     * constructor is rethrown with its own cause rather than the reflective wrapper. Instantiation
     * failures become a RuntimeException, and access failures become an AssertionError.
     */
    override fun w(): Any {
        val constructor = value as Constructor<*>
        return try {
            constructor.newInstance()
        } catch (e: InstantiationException) {
            throw RuntimeException("Failed to invoke $constructor with no args", e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException("Failed to invoke $constructor with no args", e.targetException)
        } catch (e: IllegalAccessException) {
            throw AssertionError(e)
        }
    }

    fun flushPending() {
        (value as k1.v_2).u.M()
    }

    override fun o() {
        (value as u2.l_2).V?.a()
    }

    override fun onVideoSizeChanged(videoSize: s1.a2_2) {
    }

    /**
     * Inserts entry after every existing entry whose b is at most its own, so the list stays
     * sorted by b and equal values keep their arrival order. It returns whether entry covers time:
     * its b is at or before time and its d is unset or later. The result is false, though, if any
     * later-starting entry already has b at or before time. Example: with b values 0 and 10, a new
     * entry with b 5, and time 12, the check 10 <= 12 clears inRange, and the entry goes in at
     * index 1.
     */
    override fun n(entry: t3.a_2, time: Long): Boolean {
        val list = value as ArrayList<t3.a_2>

        val startTime = entry.b

        v1.b_2.d(startTime != -9223372036854775807L)

        // Whether the new entry is active at the given time
        var inRange = startTime <= time && (entry.d == -9223372036854775807L || time < entry.d)

        // Iterate backwards to insert in sorted order
        for (i in list.size - 1 downTo 0) {
            if (startTime >= list[i].b) {
                list.add(i + 1, entry)
                return inRange
            }
            if (list[i].b <= time) {
                inRange = false
            }
        }

        list.add(0, entry)
        return inRange
    }

    /**
     * Drops every entry before the last one that has started by time, and drops that one too when
     * its d is set and below time. With (0,5) and (10,unset), time 3 removes nothing, while time 7
     * and time 12 each remove only the first entry.
     */
    override fun v(time: Long) {

        val list = value as ArrayList<t3.a_2>
        val i = indexForTime(time)
        if (i == 0) return
        val previousEnd = list[i - 1].d
        val count = if (previousEnd == -9223372036854775807L || previousEnd >= time) i - 1 else i
        // Clearing the subList removes the whole prefix from the backing ArrayList in one shift.
        list.subList(0, count).clear()
    }


    override fun m(menu: m.m_2) {
        val callback = (value as ActionMenuView).J
        if (callback != null) {
            callback.m(menu)
        }
    }

    /**
     * Only true reaches ba.d_2.b for the index; false leaves the state as it was.
     */
    fun setEnabledState(index: Int, enabled: Boolean) {
        val states = value as ba.d_2
        if (enabled) {
            states.b(index)
        }
    }

}
