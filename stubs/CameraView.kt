// Stand-in for the camera device (com.cylerex.camera.cameraview.CameraView): the scene the camera
// sees is the image file that the system property "camera.scene" names. While open it shows that
// picture as the preview; a capture fills the result source with the file's bytes (rotation 0) and
// posts CameraResultTask on the main thread. With no file, the data stays null.
package com.cylerex.camera.cameraview

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.camera.capture.CameraListener
import app.camera.capture.CameraResultTask
import app.camera.capture.CaptureResult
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
import java.io.File

class CameraView(context: Context) : FrameLayout(context) {
    val listeners = mutableListOf<CameraListener>()
    val engine = CameraEngine()
    val facing: CameraFacing get() = cameraFacing
    var flash = Flash.OFF
        private set

    private var cameraFacing = CameraFacing.BACK
    private var opened = false
    private val preview = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    // Controls of a real device that change nothing in a picture read from a file.
    fun setEngine(engine: Engine) = Unit
    fun setExperimental(experimental: Boolean) = Unit
    fun setPreview(preview: Preview) = Unit
    fun setPlaySounds(playSounds: Boolean) = Unit
    fun setGrid(grid: Grid) = Unit
    fun setAudio(audio: Audio) = Unit
    fun mapGesture(gesture: Gesture, action: GestureAction) = Unit
    fun setMode(mode: Mode) = Unit
    fun setAutoFocusMarker(marker: DefaultAutoFocusMarker) = Unit
    fun setUseDeviceOrientation(use: Boolean) = Unit
    fun setFrameProcessingFormat(format: Int) = Unit

    fun setFlash(flash: Flash) = set(flash)

    fun set(flash: Flash) {
        this.flash = flash
    }

    fun setFacing(facing: CameraFacing) {
        cameraFacing = facing
    }

    /** Opens on resume and closes on pause of the owner. */
    fun setLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> open()
                Lifecycle.Event.ON_PAUSE -> close()
                else -> Unit
            }
        })
    }

    fun isOpened() = opened

    fun open() {
        opened = true
        preview.setImageBitmap(scene()?.let { BitmapFactory.decodeFile(it.path) })
    }

    fun close() {
        opened = false
        preview.setImageDrawable(null)
    }

    fun destroy() {
        close()
        listeners.clear()
    }

    private fun scene(): File? = System.getProperty("camera.scene")?.let(::File)?.takeIf { it.isFile }

    inner class CameraEngine {
        fun capture(source: CaptureResult.CaptureResultSource) {
            source.data = scene()?.readBytes()
            source.rotation = 0
            Handler(Looper.getMainLooper()).post(CameraResultTask(Callbacks(), source))
        }
    }

    inner class Callbacks {
        val cameraView: CameraView get() = this@CameraView
    }
}
