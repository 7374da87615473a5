/*
 * Routes a session to the listener registered under its type and action names joined by a colon.
 * init must run before translationContext is read, or the lateinit access throws.
 */
package app.translation.core.dispatch

import android.content.Context
import app.translation.core.SessionAction
import app.translation.core.handler.TranslationSessionListener
import app.translation.core.session.TranslationSession
import app.translation.core.state.SessionState

/** Hands a session to the handler registered under "TYPE:ACTION". */
object TranslationDispatcher {
    /**
     * One listener per key; registering under the same key again replaces the earlier listener.
     */
    val translationHandlers = HashMap<String, TranslationSessionListener>()
    lateinit var translationContext: TranslationContext

    fun init(context: Context) {
        translationContext = TranslationContext(context.applicationContext)
    }

    fun dispatch(session: TranslationSession) {
        // For example, a camera session whose action is PREVIEW looks up
        // "CAMERA_TRANSLATION:PREVIEW"; with no listener under that key the session is silently
        // dropped.
        translationHandlers[session.type.name + ":" + session.action.name]?.onSessionStateChanged(session)
    }

    class TranslationContext(val context: Context) {
        /** The action whose handler serves the session's state. */
        fun resolve(session: TranslationSession): SessionAction = when (session.state) {
            // Both early states are served by INITIALIZE, so a session keeps the INITIALIZE
            // handler until it reaches PREVIEW.
            SessionState.START_REQUEST_PERMISSION, SessionState.CHECK_EVN -> SessionAction.INITIALIZE
            SessionState.PREVIEW -> SessionAction.PREVIEW
        }
    }
}
