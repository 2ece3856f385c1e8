/*
 * Holds one download entry as an immutable record: identity, display text, status and progress,
 * optional local file paths, request headers, stream, audio and DRM details, and a preferred
 * server.
 */
package com.lordedex.app.data.repository

import app.download.DownloadDrmMetadata

/**
 * Because timestamp defaults to the current time, two items built from identical arguments at
 * different moments compare unequal, while copy() keeps the original timestamp unless one is
 * passed.
 */
data class DownloadItem(
    val id: String,
    val title: String,
    val episode: String,
    val quality: String,
    val status: String,
    val progress: Int,
    val posterUrl: String,
    val bookId: String,
    val source: String,
    val chapterNum: Int,
    val description: String = "",
    val subtitlePath: String? = null,
    val subtitlesJson: String? = null,
    val localPosterPath: String? = null,
    val localEpisodeThumbnailPath: String? = null,
    val totalChapters: Int = 0,
    val preferredHeight: Int = 0,
    val headers: Map<String, String>? = null,
    val episodeThumbnailUrl: String? = null,
    val initialVideoUrl: String? = null,
    val episodeId: String? = null,
    val streamKeysJson: String? = null,
    val audioUrl: String? = null,
    val isAudioPart: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val drm: DownloadDrmMetadata? = null,
    val preferredServerUrl: String? = null,
    val preferredServerFormat: String? = null,
    val preferredServerGroupKey: String? = null
)
