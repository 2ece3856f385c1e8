package app.loader

import android.os.Parcel
import android.os.Parcelable
import app.parcel.creators.ParcelableCreators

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
        // Writes key, entry count, then each key and value in map iteration order; a reader must
        // consume them in this same order.
        dest.writeString(key)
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

    /**
     * Uses the same two fields as equals, so equal keys always hash alike.
     */
    override fun hashCode(): Int = 31 * key.hashCode() + extras.hashCode()

    override fun toString(): String = "Key(key=$key, extras=$extras)"

    companion object {
        @java.lang.Deprecated
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<CacheKey> =
            ParcelableCreators(12) as Parcelable.Creator<CacheKey>
    }
}
