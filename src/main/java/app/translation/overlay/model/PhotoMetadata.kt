package app.translation.overlay.model

import app.camera.capture.controls.CameraFacing

/** What the camera knew when it took a picture; degrees is the picture's rotation. */
data class PhotoMetadata(
    val width: Int,
    val height: Int,
    val flags: Int,
    val facing: CameraFacing,
    val degrees: Int
)
