/*
 * Shows one floating tap window that starts translation of a given screenshot. The first call
 * builds the window, registers it in FloatWindowManager.windowMap under the builder's tag and
 * keeps it in AppContextHolder, and later calls reuse it. Each call then rebinds the click handler
 * to the newest image. It either attaches the view or makes it visible again.
 */
package app.translation.overlay

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.BounceInterpolator
import app.translation.overlay.contract.OverlayContract
import app.translation.overlay.floating.window.FloatWindowImpl
import app.translation.overlay.floating.window.FloatWindowManager
import app.translation.overlay.util.OverlayUtils
import com.photo.translation.R
import com.cylerex.TranslationController

class TapOverlayPresenter(val mContext: Context): OverlayContract.OverlayListener {
    override fun showTapOverlay(imgPath: String, imageId: Long) {
        // show overlay
        if (AppContextHolder.floatWindow == null) {
            val view =
                LayoutInflater.from(mContext).inflate(R.layout.layout_tap_overlay_view, null, false)
            val builder = FloatWindowManager.Builder(mContext)
            builder.view = view
            // The window is square, with both sides taken from display width. On a 1080x2340
            // display, width and height are 216, x is 864 and y is 702.
            builder.width = (OverlayUtils.getDisplayWidth(builder.context) * 0.2f).toInt()
            builder.height = (OverlayUtils.getDisplayWidth(builder.context) * 0.2f).toInt()
            builder.x = (OverlayUtils.getDisplayWidth(builder.context) * 0.8f).toInt()
            builder.y = (OverlayUtils.getDisplayHeight(builder.context) * 0.3f).toInt()
            builder.moveType = 3
            builder.offsetX = 10
            builder.offsetY = 10
            builder.duration = 500L
            builder.interpolator = BounceInterpolator()
            builder.listener = AppContextHolder.listener
            builder.dismissCallback = AppContextHolder.dismissCallback
            builder.showOnDesktop = true
            if (FloatWindowManager.windowMap == null) {
                FloatWindowManager.windowMap = HashMap()
            }
            // A duplicate tag throws before the holder is set, so calls keep throwing while that
            // tag stays in the map.
            if (FloatWindowManager.windowMap!!.containsKey(builder.tag)) {
                throw IllegalArgumentException("FloatWindow of this tag has been added, Please set a new tag for the new FloatWindow")
            }
            if (builder.view == null) {
                throw IllegalArgumentException("View has not been set!")
            }
            val newWindow = FloatWindowImpl(builder)
            FloatWindowManager.windowMap!!.put(builder.tag, newWindow)
            AppContextHolder.floatWindow = newWindow
        }
        val window = AppContextHolder.floatWindow
        if (window != null) {
            // Replaced on every call so a tap uses this call's imgPath and imageId rather than an
            // earlier call's.
            val clickListener = View.OnClickListener {
                TranslationController.startTranslateFromUri(mContext, imgPath, imageId)
                AppContextHolder.floatWindow?.dismiss()
                OverlayUtils.logTraceEvent("PT_screen_shot_click")
            }
            window.builder.view?.setOnClickListener(clickListener)
        }
        Log.d("cjslog", "show")
        val windowImpl = AppContextHolder.floatWindow
        if (windowImpl != null) {
            // the first show attaches the view, later ones only make it visible again
            if (windowImpl.isFirstShow) {
                windowImpl.floatView.attach()
                windowImpl.isFirstShow = false
                windowImpl.isShowing = true
            } else {
                // An already visible window returns here, so onShow is not fired a second time.
                if (windowImpl.isShowing) {
                    return
                }
                windowImpl.getView().visibility = View.VISIBLE
                windowImpl.isShowing = true
            }
            windowImpl.builder.listener?.onShow()
        }
    }
}
