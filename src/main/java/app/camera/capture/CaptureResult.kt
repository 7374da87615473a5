package app.camera.capture

/** A picture the camera took: its bytes (null when none was taken) and its rotation in degrees. */
class CaptureResult(val source: CaptureResultSource) {
    val data: ByteArray? get() = source.data
    val rotation: Int get() = source.rotation

    /** Filled by the camera engine when it takes the picture. */
    class CaptureResultSource {
        var data: ByteArray? = null
        var rotation: Int = 0
    }
}
