/*
 * Wraps an API payload of type T in data, together with a numeric code, a message and optional
 * status, error and provider details.
 */
package com.lordedex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each search-all flag is read from its primary key or from any of three alternate spellings, and
 * stays null when none of them appear.
 */
data class BaseResponse<T>(
    @field:SerializedName("code") val code: Int,
    @field:SerializedName("message") val message: String,
    @field:SerializedName("status") val status: String? = null,
    @field:SerializedName("error_code") val errorCode: String? = null,
    @field:SerializedName("provider") val provider: ApiErrorProvider? = null,
    @field:SerializedName(
        "searchall_short_drama",
        alternate = ["search_all_short_drama", "searchall_shortdrama", "search_all_shortdrama"]
    ) val searchAllShortDrama: Boolean? = null,
    @field:SerializedName(
        "searchall_movie",
        alternate = ["search_all_movie", "searchall_movie_tv", "search_all_movie_tv"]
    ) val searchAllMovie: Boolean? = null,
    @field:SerializedName("data") val data: T
)
