/*
 * Shows the builder's view in a separate window. When moveType is 3, the user can drag the window,
 * and it is then animated to the nearer side of the screen. FloatView builds the window's layout
 * params once from the builder and changes x and y in place as the window moves. attach must run
 * before any touch arrives. dismiss only hides the view and then runs the builder's callback.
 */
package app.translation.overlay.floating.window

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import app.translation.overlay.util.OverlayUtils
import kotlin.math.abs

/** A view floating in its own window, over other apps when the builder shows it on the desktop. */
class FloatWindowImpl(val builder: FloatWindowManager.Builder) {
    var isFirstShow = true
    var isShowing = false
    val floatView = FloatView()

    /**
     * Throws if the builder has no view, and every method here goes through it.
     */
    fun getView(): View = builder.view!!

    /**
     * Hides the view but leaves it added to the window manager, then runs the builder's callback
     * if one is set.
     */
    fun dismiss() {
        getView().visibility = View.GONE
        isShowing = false
        builder.dismissCallback?.invoke()
    }

    inner class FloatView : View.OnTouchListener {
        private val context: Context = builder.context
        private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        private val params = WindowManager.LayoutParams().apply {
            // Without showOnDesktop this is an ordinary application window. On the desktop it
            // needs TYPE_APPLICATION_OVERLAY from Android O on, and TYPE_PHONE before that.
            type = when {
                !builder.showOnDesktop -> WindowManager.LayoutParams.TYPE_APPLICATION
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else -> @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            }
            // Not focusable, so key events, back included, go to the windows behind it.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            format = PixelFormat.RGBA_8888
            // Top-left gravity makes x and y offsets from the screen's top-left corner, which the
            // drag and slide math assume.
            gravity = Gravity.START or Gravity.TOP
            width = builder.width
            height = builder.height
            x = builder.x
            y = builder.y
        }
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false

        fun attach() {
            // Only moveType 3 can be dragged; any other type stays where the builder's x and y put
            // it.
            if (builder.moveType == 3) getView().setOnTouchListener(this)
            windowManager.addView(getView(), params)
        }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    // Offsets are measured from the window's position at touch-down, in raw screen
                    // coordinates, so moving the window does not shift the reference point.
                    startX = params.x
                    startY = params.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once the finger passes the touch slop on either axis, dragging stays on
                    // until the next touch-down, and every later move follows the finger exactly.
                    if (dragging || abs(dx) > touchSlop || abs(dy) > touchSlop) {
                        dragging = true
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        windowManager.updateViewLayout(view, params)
                    }
                }
                // A touch that never passed the slop counts as a click; a drag ends with the slide
                // to a side.
                MotionEvent.ACTION_UP -> if (dragging) slideToEdge(view) else view.performClick()
            }
            return true
        }

        /** Keeps the window inside the screen's edges and slides it to the nearer side. */
        private fun slideToEdge(view: View) {
            val screenWidth = OverlayUtils.getDisplayWidth(context)
            val screenHeight = OverlayUtils.getDisplayHeight(context)
            // Clamps y into the range offsetY to screenHeight minus height minus offsetY; coerceIn
            // throws if the window plus both offsets is taller than the screen.
            params.y = params.y.coerceIn(builder.offsetY, screenHeight - builder.height - builder.offsetY)
            // The side is chosen by the window's centre. With a 1080-wide screen and a width of
            // 200, x 300 gives a centre of 400, which is below 540, so the window goes to offsetX.
            // x 500 gives a centre of 600, so it goes to 880 minus offsetX.
            val endX = if (params.x + builder.width / 2 < screenWidth / 2) builder.offsetX
            else screenWidth - builder.width - builder.offsetX
            ValueAnimator.ofInt(params.x, endX).apply {
                duration = builder.duration
                interpolator = builder.interpolator
                addUpdateListener {
                    params.x = it.animatedValue as Int
                    windowManager.updateViewLayout(view, params)
                }
                start()
            }
        }
    }
}
