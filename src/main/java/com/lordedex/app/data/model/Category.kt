/*
 * Holds a category's id and name; Gson reads it from JSON, and hand-written Parcelable code lets
 * it pass through Android Parcels.
 */
package com.lordedex.app.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Category(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("name") val name: String
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Category> {
        /**
         * Reads id then name, matching writeToParcel's order; a null string throws at !!.
         */
        override fun createFromParcel(parcel: Parcel): Category =
            Category(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Android reads this static CREATOR field to rebuild Category objects.
         */
        @JvmField val CREATOR: Parcelable.Creator<Category> = Creator()
    }
}
