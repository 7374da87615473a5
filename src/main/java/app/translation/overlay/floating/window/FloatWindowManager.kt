package app.translation.overlay.floating.window

import android.animation.TimeInterpolator
import android.content.Context
import android.view.View

object FloatWindowManager {
    const val DEFAULT_TAG = "default_float_window_tag"

    var windowMap: HashMap<String, FloatWindowImpl>? = null

    interface ViewStateListener {
        fun onShow()
    }

    /** How a floating window looks and moves; moveType 3 lets it be dragged and slide to a side. */
    class Builder(val context: Context) {
        var view: View? = null
        var width = 0
        var height = 0
        var x = 0
        var y = 0
        var moveType = 0
        var offsetX = 0
        var offsetY = 0
        var duration = 0L
        var interpolator: TimeInterpolator? = null
        var listener: ViewStateListener? = null
        var dismissCallback: (() -> Unit)? = null
        var showOnDesktop = false
        var tag = DEFAULT_TAG
    }
}
