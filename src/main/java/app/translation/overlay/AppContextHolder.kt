package app.translation.overlay

import android.content.Context
import app.translation.overlay.floating.window.FloatWindowImpl
import app.translation.overlay.floating.window.FloatWindowManager
import com.cylerex.base.trace.ITraceEvent

/** What the library keeps for the whole app: set when TranslationContentProvider starts. */
object AppContextHolder {
    lateinit var appContext: Context
    var traceEvent: ITraceEvent? = null
    var floatWindow: FloatWindowImpl? = null
    var listener: FloatWindowManager.ViewStateListener? = null
    var dismissCallback: (() -> Unit)? = null
}
