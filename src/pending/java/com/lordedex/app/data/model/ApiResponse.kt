package com.lordedex.app.data.model

import r9.b_2

/**
 * kategoriList has no default and is non-null; an empty list is allowed.
 */
data class ApiResponse(
    @b_2("kategori_list") val kategoriList: List<Kategori>
)
