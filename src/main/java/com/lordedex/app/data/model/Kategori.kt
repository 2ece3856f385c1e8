/*
 * A named group of videos, read from JSON by Gson and passed between Android components as a
 * Parcelable.
 */
package com.lordedex.app.data.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Kategori(
    @field:SerializedName("nama")
    val nama: String,
    @field:SerializedName("videos")
    val videos: List<Video>
) : Parcelable
