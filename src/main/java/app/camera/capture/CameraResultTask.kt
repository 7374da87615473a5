/*
 * Builds a CaptureResult from its source when run and hands it to the owner of every
 * CameraPreview.CameraEventListener on the camera view. The owner gets the image bytes with a
 * PhotoMetadata when the result has data, otherwise a CaptureException.
 */
package app.camera.capture

import android.util.Log
import app.vision.translate.CaptureException
import app.camera.preview.CameraPreview
import app.translation.overlay.model.PhotoMetadata
import com.cylerex.camera.cameraview.CameraView

class CameraResultTask(
    cameraView: CameraView.Callbacks,
    source: CaptureResult.CaptureResultSource
    ) : Runnable {
    val mCameraView: CameraView.Callbacks = cameraView
    val resultSource: CaptureResult.CaptureResultSource = source
    override fun run() {
        // Built once before the loop, so every matching listener reads the same result.
        val result = CaptureResult(resultSource)
        for (preview in mCameraView.cameraView.listeners.filterIsInstance<CameraPreview.CameraEventListener>()) {
            preview.owner.let {
                val bytes = result.data
                if (bytes != null) {
                    Log.d("cjslog", "result:" + result.source)
                    // Width, height, flags and facing come from each owner's camera, and rotation
                    // comes from the result.
                    val metadata = PhotoMetadata(
                        it.mCamera.width,
                        it.mCamera.height,
                        it.pendingFlags,
                        it.mCamera.facing,
                        result.rotation
                    )
                    it.statusCallback?.onPicturetaked(bytes, metadata)
                } else {
                    it.statusCallback?.onPicturetakeFail(CaptureException())
                }
            }
        }
    }

}
