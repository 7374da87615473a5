/*
 * Receives a session from TranslationDispatcher.dispatch when its key matches.
 */
package app.translation.core.handler

import app.translation.core.session.TranslationSession

interface TranslationSessionListener {
    fun onSessionStateChanged(session: TranslationSession)
}
