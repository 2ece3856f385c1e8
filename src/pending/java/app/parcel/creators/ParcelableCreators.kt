/*
 * Builds objects from a Parcel for the kind chosen by type, and newArray makes an array of that
 * kind's element type. Most kinds read a block in the same way: the value from a_2.d0 bounds a
 * loop, each field starts with an int header whose char value picks the field, ids not listed go
 * to a_2.a0, and a_2.x is called with that bound before the object is built from the collected
 * values. Kinds 4 and 8 read a single int, 10 and the default branch read fields into a new
 * object, 11 passes the parcel to ParcelImpl, and 12 reads a string key plus a map of strings.
 */
package app.parcel.creators

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.session.a_2
import androidx.versionedparcelable.ParcelImpl
import app.parcel.creators.i_2
import app.parcel.creators.j_2
import app.parcel.creators.k_2
import app.parcel.creators.m_2
import app.parcel.creators.n_2
import app.parcel.creators.o_2
import app.parcel.creators.q_2
import app.parcel.creators.r_2
import app.parcel.creators.s_2
import app.parcel.creators.x0_2
import app.parcel.creators.y0_2
import app.parcel.creators.z0_2

/**
 * type is fixed for each instance and picks both the read branch and the array element type, so
 * the two when blocks must stay in step for every type value.
 */
class ParcelableCreators(val type: Int) : Parcelable.Creator<Any> {

    override fun createFromParcel(parcel: Parcel): Any {
        when (type) {
            0 -> {
                val end = a_2.d0(parcel)
                var firstBytes: ByteArray? = null
                var secondBytes: ByteArray? = null
                var thirdBytes: ByteArray? = null
                var fourthBytes: ByteArray? = null
                var fifthBytes: ByteArray? = null
                // The loop runs while dataPosition is below end, and each field reader receives
                // the whole header. A repeated field id simply reassigns, so the later value wins.
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    // toChar keeps only the low 16 bits of the header, so a header of 0x00080002
                    // matches field 2.
                    when (header.toChar()) {
                        '\u0002' -> firstBytes = a_2.p(parcel, header)
                        '\u0003' -> secondBytes = a_2.p(parcel, header)
                        '\u0004' -> thirdBytes = a_2.p(parcel, header)
                        '\u0005' -> fourthBytes = a_2.p(parcel, header)
                        '\u0006' -> fifthBytes = a_2.p(parcel, header)
                        else -> a_2.a0(parcel, header)
                    }
                }
                a_2.x(parcel, end)
                // Fields that never appear stay null, so any of the five arrays can reach i_2 as
                // null.
                return i_2(firstBytes, secondBytes, thirdBytes, fourthBytes, fifthBytes)
            }
            1 -> {
                val end = a_2.d0(parcel)
                var firstBytes: ByteArray? = null
                var secondBytes: ByteArray? = null
                var thirdBytes: ByteArray? = null
                var strings: Array<String>? = null
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    when (header.toChar()) {
                        '\u0002' -> firstBytes = a_2.p(parcel, header)
                        '\u0003' -> secondBytes = a_2.p(parcel, header)
                        '\u0004' -> thirdBytes = a_2.p(parcel, header)
                        '\u0005' -> {
                            // Field 5 gives null when a_2.Y returns 0. Otherwise createStringArray
                            // reads the array, and the position is then set to the field start
                            // plus size, so the next header is read from the field's stated end
                            // whatever the array read consumed.
                            val size = a_2.Y(parcel, header)
                            val dataPosition = parcel.dataPosition()
                            if (size == 0) {
                                strings = null
                            } else {
                                strings = parcel.createStringArray()
                                parcel.setDataPosition(dataPosition + size)
                            }
                        }
                        else -> a_2.a0(parcel, header)
                    }
                }
                a_2.x(parcel, end)
                return j_2(firstBytes, secondBytes, thirdBytes, strings)
            }
            2 -> {
                val end = a_2.d0(parcel)
                var firstInt = 0
                var text: String? = null
                var secondInt = 0
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    when (header.toChar()) {
                        '\u0002' -> firstInt = a_2.W(parcel, header)
                        '\u0003' -> text = a_2.r(parcel, header)
                        '\u0004' -> secondInt = a_2.W(parcel, header)
                        else -> a_2.a0(parcel, header)
                    }
                }
                a_2.x(parcel, end)
                // Arguments go in a different order from the field ids: the int from field 4 comes
                // second and the string from field 3 comes last; absent ints stay 0.
                return k_2(firstInt, secondInt, text)
            }
            3 -> {
                val end = a_2.d0(parcel)
                var firstText: String? = null
                var flag: Boolean? = null
                var secondText: String? = null
                var thirdText: String? = null
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    when (header.toChar()) {
                        '\u0002' -> firstText = a_2.r(parcel, header)
                        '\u0003' -> {
                            // flag stays a nullable Boolean: size 0 gives null, and otherwise
                            // a_2.e0 is called with size and 4 before one int is read. Any
                            // non-zero int means true, so 1 and -1 both give true.
                            val size = a_2.Y(parcel, header)
                            if (size == 0) {
                                flag = null
                            } else {
                                a_2.e0(parcel, size, 4)
                                flag = parcel.readInt() != 0
                            }
                        }
                        '\u0004' -> secondText = a_2.r(parcel, header)
                        '\u0005' -> thirdText = a_2.r(parcel, header)
                        else -> a_2.a0(parcel, header)
                    }
                }
                a_2.x(parcel, end)
                return m_2(firstText, flag, secondText, thirdText)
            }
            4 -> {
                // The single int goes to o_2.a, and an n_2 thrown there is rethrown wrapped in
                // RuntimeException; kind 8 wraps q_2 in IllegalArgumentException instead.
                val value = parcel.readInt()
                try {
                    return o_2.a(value)
                } catch (e: n_2) {
                    throw RuntimeException(e)
                }
            }
            5 -> {
                val end = a_2.d0(parcel)
                var firstBytes: ByteArray? = null
                var secondBytes: ByteArray? = null
                var thirdBytes: ByteArray? = null
                // Field 1 here is read with a_2.X into the Long passed first to x0_2, and it stays
                // 0 when absent.
                var number = 0L
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    when (header.toChar()) {
                        '\u0001' -> number = a_2.X(parcel, header)
                        '\u0002' -> firstBytes = a_2.p(parcel, header)
                        '\u0003' -> secondBytes = a_2.p(parcel, header)
                        '\u0004' -> thirdBytes = a_2.p(parcel, header)
                        else -> a_2.a0(parcel, header)
                    }
                }
                a_2.x(parcel, end)
                return x0_2(number, firstBytes, secondBytes, thirdBytes)
            }
            6 -> {
                val end = a_2.d0(parcel)
                // Only field 1 is kept, read with a_2.t and x0_2.CREATOR; entries stays null when
                // the field is absent, and a later field 1 replaces an earlier list.
                var entries: ArrayList<x0_2>? = null
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    if (header.toChar() != '\u0001') {
                        a_2.a0(parcel, header)
                        continue
                    }
                    entries = a_2.t(parcel, header, x0_2.CREATOR)
                }
                a_2.x(parcel, end)
                return y0_2(entries)
            }
            7 -> {
                val end = a_2.d0(parcel)
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    if (header.toChar() != '\u0001') {
                        a_2.a0(parcel, header)
                        continue
                    }
                    a_2.V(parcel, header)
                }
                a_2.x(parcel, end)
                // z0_2 takes no arguments, so this branch only walks the fields up to end.
                return z0_2()
            }
            8 -> {
                val value = parcel.readInt()
                try {
                    return r_2.a(value)
                } catch (e: q_2) {
                    throw IllegalArgumentException(e)
                }
            }
            9 -> {
                val end = a_2.d0(parcel)
                var text: String? = null
                while (parcel.dataPosition() < end) {
                    val header = parcel.readInt()
                    // Only field 2 is kept as text, and it stays null when absent.
                    if (header.toChar() != '\u0002') {
                        a_2.a0(parcel, header)
                        continue
                    }
                    text = a_2.r(parcel, header)
                }
                a_2.x(parcel, end)
                return s_2(text)
            }
            10 -> {
                // The v0.l_2 constructor reads from the parcel first, and o is read after it
                // returns, so that int has to follow whatever the constructor consumed.
                val state = v0.l_2(parcel)
                state.o = parcel.readInt()
                return state
            }
            11 -> return ParcelImpl(parcel)
            12 -> {
                // Layout: a key string, then an int count, then count name and value string pairs.
                // Each !! throws NullPointerException for a null string, and a negative count
                // makes LinkedHashMap throw IllegalArgumentException. A count of 2 with pairs (a,
                // 1) and (a, 2) gives {a=2}, because a repeated name keeps its last value.
                val key = parcel.readString()!!
                val size = parcel.readInt()
                val extras = LinkedHashMap<String, String>(size)
                for (index in 0 until size) {
                    val name = parcel.readString()!!
                    val value = parcel.readString()!!
                    extras[name] = value
                }
                return x5.a_2(key, extras)
            }
            else -> {
                // Any type not matched above, negative ones included, builds x8.f_2, reading o and
                // then p.
                val state = x8.f_2()
                state.o = parcel.readInt()
                // p is read with x8.f_2's class loader and cast to v8.h?, so null is accepted, but
                // an object of another class throws ClassCastException.
                state.p = parcel.readParcelable<Parcelable>(x8.f_2::class.java.classLoader) as v8.h?
                return state
            }
        }
    }

    /**
     * arrayOfNulls gives each array the runtime element type of what createFromParcel returns for
     * the same type, and the unchecked cast to Array<Any?> only widens the static type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> {
        return when (type) {
            0 -> arrayOfNulls<i_2>(size)
            1 -> arrayOfNulls<j_2>(size)
            2 -> arrayOfNulls<k_2>(size)
            3 -> arrayOfNulls<m_2>(size)
            4 -> arrayOfNulls<o_2>(size)
            5 -> arrayOfNulls<x0_2>(size)
            6 -> arrayOfNulls<y0_2>(size)
            7 -> arrayOfNulls<z0_2>(size)
            8 -> arrayOfNulls<r_2>(size)
            9 -> arrayOfNulls<s_2>(size)
            10 -> arrayOfNulls<v0.l_2>(size)
            11 -> arrayOfNulls<ParcelImpl>(size)
            12 -> arrayOfNulls<x5.a_2>(size)
            else -> arrayOfNulls<x8.f_2>(size)
        } as Array<Any?>
    }
}
