/*
 * A mutable session record: a translation type plus an action and a state that change only through
 * the two update overloads.
 */
package app.translation.core.session

import app.translation.core.SessionAction
import app.translation.core.TranslationType
import app.translation.core.state.SessionState

interface TranslationSession {
    var type: TranslationType
    val action: SessionAction
    val state: SessionState
    fun update(action: SessionAction)
    fun update(state: SessionState)
}

class TranslationSessionImpl : TranslationSession {
    override var type = TranslationType.CAMERA_TRANSLATION
    /**
     * A new session starts at INITIALIZE and START_REQUEST_PERMISSION, which matches resolve's
     * mapping of that state to INITIALIZE.
     */
    override var action = SessionAction.INITIALIZE
        private set
    override var state = SessionState.START_REQUEST_PERMISSION
        private set

    override fun update(action: SessionAction) {
        this.action = action
    }

    /**
     * Any state is accepted in any order; the setter does not check which state comes next.
     */
    override fun update(state: SessionState) {
        this.state = state
    }
}
