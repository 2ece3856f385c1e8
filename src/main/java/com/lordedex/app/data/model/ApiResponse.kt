package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName as b_2

/**
 * kategoriList has no default and is non-null; an empty list is allowed.
 */
data class ApiResponse(
    @b_2("kategori_list") val kategoriList: List<Kategori>
)
