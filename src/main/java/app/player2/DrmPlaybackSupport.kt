/*
 * Reports whether DRM playback is supported, with an optional reason string.
 */
package app.player2

data class DrmPlaybackSupport(val isSupported: Boolean, val reason: String?)
