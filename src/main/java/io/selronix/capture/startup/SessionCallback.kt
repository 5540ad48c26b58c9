/*
 * Listener for session login and logout; both methods default to doing nothing.
 */
package io.selronix.capture.startup

interface SessionCallback {
    fun onSessionCreated(session: Session) {}
    fun onSessionClosed(session: Session) {}
}
