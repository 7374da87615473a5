package app.camera.preview

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import app.translation.overlay.model.PhotoMetadata

/** A camera that shows its preview in a parent view and takes pictures. */
interface CameraSource {
    fun attach(context: Context, parent: ViewGroup, lifecycleOwner: LifecycleOwner)
    fun setStatusCallback(status: CameraCallback)
    fun start()
    fun stop()
    fun destroy()
    fun bindEvents()
    fun setTorch(torch: Boolean)

    interface CameraCallback {
        /** 0: the torch is on, 1: it is off. */
        fun onStatusChange(status: Int)
        fun onPicturetaked(data: ByteArray, metadata: PhotoMetadata)
        fun onPicturetakeFail(error: Exception)
    }
}
