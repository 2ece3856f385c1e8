package app.auth

import java.util.UUID

/**
 * The presence session of this process: one random id sent with every heartbeat, so the backend
 * can tell the app's runs apart.
 */
class PresenceSession {
    val sessionId: String = UUID.randomUUID().toString()
}
