/*
 * Pairs a string key with a string-to-string map of extras and carries both across a Parcel.
 * Equality and hashing cover both fields, so keys with equal strings and equal maps match.
 * writeToParcel and CREATOR's createFromParcel must keep the same field order.
 */
package app.loader

import android.os.Parcel
import android.os.Parcelable

/**
 * Key cache: string key beserta extras.
 */
data class CacheKey(
    val key: String,
    val extras: Map<String, String>,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeString(key)
        // The count goes first so the reader knows how many name/value pairs follow; the pairs are
        // written in the map's iteration order.
        dest.writeInt(extras.size)
        for ((k, v) in extras) {
            dest.writeString(k)
            dest.writeString(v)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CacheKey) return false
        return key == other.key && extras == other.extras
    }

    override fun hashCode(): Int = 31 * key.hashCode() + extras.hashCode()

    override fun toString(): String = "Key(key=$key, extras=$extras)"

    companion object {
        @java.lang.Deprecated
        @JvmField
        val CREATOR: Parcelable.Creator<CacheKey> = object : Parcelable.Creator<CacheKey> {
            override fun createFromParcel(parcel: Parcel): CacheKey {
                // Reads in the exact order written: key, count, then pairs. A null string here
                // makes !! throw a NullPointerException.
                val key = parcel.readString()!!
                val size = parcel.readInt()
                // Sized to the count and insertion-ordered, so the extras come back in the order
                // they were written.
                val extras = LinkedHashMap<String, String>(size)
                for (index in 0 until size) {
                    val name = parcel.readString()!!
                    val value = parcel.readString()!!
                    extras[name] = value
                }
                return CacheKey(key, extras)
            }

            override fun newArray(size: Int): Array<CacheKey?> = arrayOfNulls(size)
        }
    }
}
