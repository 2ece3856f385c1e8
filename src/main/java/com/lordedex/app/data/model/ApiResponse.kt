/*
 * Gson turns the JSON kategori_list array into a list of Kategori.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

data class ApiResponse(
    @SerializedName("kategori_list") val kategoriList: List<Kategori>
)
