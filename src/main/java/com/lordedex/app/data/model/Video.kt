/*
 * Describes a video entry mapped from JSON keys and made Parcelable by hand so it can travel
 * between Android components. A Parcel carries no field names, so writeToParcel and
 * Creator.createFromParcel must handle fields in the same order and with the same types. Any edit
 * to one must be mirrored in the other.
 */
package com.lordedex.app.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

public data class Video(
    @SerializedName("id") val id: String,
    @SerializedName("judul") val judul: String,
    @SerializedName("deskripsi") val deskripsi: String,
    @SerializedName("url_video") val urlVideo: String,
    @SerializedName("url_thumbnail") val urlThumbnail: String,
    @SerializedName("durasi_detik") val durasiDetik: Long,
    @SerializedName("kategori") val kategori: String,
    var playCount: String? = null,
    var episodeCount: Int? = null,
    var seriesStatus: String? = null,
    var source: String? = null,
    var lastEpisode: Int = 1,
    var lastPosition: Long = 0L,
    @SerializedName("last_episode_id")
    var lastEpisodeId: String? = null,
    @SerializedName("cover_is_landscape") var coverIsLandscape: Boolean = false
) : Parcelable {
    class Creator : Parcelable.Creator<Video> {
        /**
         * Arguments follow the constructor's positional order, which matches the write order; each
         * !! assumes the writer stored a non-null string there.
         */
        override fun createFromParcel(parcel: Parcel) = Video(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString(),
            // A presence flag precedes the nullable episode count.
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readInt() != 0
        )
        override fun newArray(size: Int) = arrayOfNulls<Video?>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = Creator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(judul)
        dest.writeString(deskripsi)
        dest.writeString(urlVideo)
        dest.writeString(urlThumbnail)
        dest.writeLong(durasiDetik)
        dest.writeString(kategori)
        dest.writeString(playCount)
        // Copying to a local lets the smart cast to Int work on the mutable property.
        val count = episodeCount
        // For example, null writes only 0, while 12 writes 1 then 12, and the reader restores 12.
        if (count == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(count)
        }
        dest.writeString(seriesStatus)
        dest.writeString(source)
        dest.writeInt(lastEpisode)
        dest.writeLong(lastPosition)
        dest.writeString(lastEpisodeId)
        // The Boolean is stored as an int, and the reader treats any non-zero value as true.
        dest.writeInt(if (coverIsLandscape) 1 else 0)
    }
}
