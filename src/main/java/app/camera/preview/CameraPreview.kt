/*
 * Wraps a CameraView behind the CameraSource interface. attach builds and configures the view,
 * adds it to the parent at full size, binds it to the lifecycle owner and registers a listener.
 * start and stop open or close the camera only when its opened state calls for it. setTorch
 * switches the flash mode and reports the change through the callback stored by setStatusCallback.
 * attach must run before every other method, because they all read the lateinit mCamera.
 */
package app.camera.preview

import android.content.Context
import android.graphics.ImageFormat
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import app.camera.capture.CameraListener
import app.camera.capture.controls.Audio
import app.camera.capture.controls.CameraFacing
import app.camera.capture.controls.Engine
import app.camera.capture.controls.Flash
import app.camera.capture.controls.Grid
import app.camera.capture.controls.Mode
import app.camera.capture.controls.Preview
import app.camera.capture.gesture.Gesture
import app.camera.capture.gesture.GestureAction
import app.camera.capture.markers.DefaultAutoFocusMarker
import app.camera.capture.CaptureResult.CaptureResultSource
import com.cylerex.camera.cameraview.CameraView

class CameraPreview : CameraSource {

    internal lateinit var mCamera: CameraView
    /**
     * Stays null until setStatusCallback runs; until then setTorch changes the flash without
     * reporting anything.
     */
    internal var statusCallback: CameraSource.CameraCallback? = null
    internal var pendingFlags: Int = 0

    override fun attach(context: Context, parent: ViewGroup, lifecycleOwner: LifecycleOwner) {
        // apply configures the whole view before it is added to the parent.
        mCamera = CameraView(context).apply {
            setEngine(Engine.CAMERA2)
            setExperimental(true)
            setPreview(Preview.GL_SURFACE)
            setPlaySounds(true)
            setGrid(Grid.OFF)
            setFlash(Flash.OFF)
            setAudio(Audio.OFF)
            setFacing(CameraFacing.BACK)

            // Add some gesture controls.
            mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            mapGesture(Gesture.LONG_TAP, GestureAction.NONE)
            mapGesture(Gesture.PINCH, GestureAction.ZOOM)

            setMode(Mode.PICTURE)

            // Show an autofocus marker.
            setAutoFocusMarker(DefaultAutoFocusMarker())

            setUseDeviceOrientation(false)

            setFrameProcessingFormat(ImageFormat.YUV_420_888)
        }
        // MATCH_PARENT in both directions makes the preview fill the parent.
        parent.addView(mCamera, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        mCamera.setLifecycleOwner(lifecycleOwner)

        // Adds a listener that will be notified of camera events.
        mCamera.listeners.add(CameraEventListener())
    }

    override fun setStatusCallback(status: CameraSource.CameraCallback) {
        this.statusCallback = status
    }

    override fun start() {
        // The guard keeps a second start from reopening a camera that is already open.
        if (!mCamera.isOpened()) {
            mCamera.open()
        }
    }

    override fun stop() {
        if (mCamera.isOpened()) {
            mCamera.close()
        }
    }

    override fun destroy() {
        mCamera.destroy()
    }

    override fun bindEvents() {
        mCamera.engine.capture(CaptureResultSource())
    }

    override fun setTorch(torch: Boolean) {
        mCamera.set(if (torch) Flash.TORCH else Flash.OFF)
        // Status code 0 means the torch is on and 1 means it is off; for example, setTorch(false)
        // sets Flash.OFF and reports 1.
        statusCallback?.onStatusChange(if (torch) 0 else 1)
    }

    inner class CameraEventListener : CameraListener() {
        /**
         * Gives the listener a reference to the enclosing CameraPreview instance.
         */
        val owner: CameraPreview get() = this@CameraPreview
    }
}
