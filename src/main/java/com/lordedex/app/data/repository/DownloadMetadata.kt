package com.lordedex.app.data.repository

import app.download.DownloadDrmMetadata

/**
 * The part of a DownloadItem stored as JSON in a download request's data. Fields follow the
 * constructor order of DownloadItem without id, status and progress.
 */
data class DownloadMetadata(
    val title: String,
    val episode: String,
    val quality: String,
    val posterUrl: String,
    val bookId: String,
    val source: String,
    val chapterNum: Int,
    val description: String?,
    val subtitlePath: String?,
    val subtitlesJson: String?,
    val localPosterPath: String?,
    val localEpisodeThumbnailPath: String?,
    val totalChapters: Int,
    val preferredHeight: Int,
    val headers: Map<String, String>? = null,
    val episodeThumbnailUrl: String? = null,
    val initialVideoUrl: String? = null,
    val episodeId: String? = null,
    val streamKeysJson: String? = null,
    val audioUrl: String? = null,
    val isAudioPart: Boolean = false,
    val timestamp: Long = 0L,
    val drm: DownloadDrmMetadata? = null,
    val preferredServerUrl: String? = null,
    val preferredServerFormat: String? = null,
    val preferredServerGroupKey: String? = null
)
