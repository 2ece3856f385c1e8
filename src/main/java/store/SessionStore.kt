package store

import app.playback.AppPreferences

/**
 * The preferences AppSessionManager reads its device and display details from; VideoStreamingApp
 * builds it as SessionStore(context).
 */
typealias SessionStore = AppPreferences
