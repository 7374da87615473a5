package com.cylerex.camera.translate.photo

import android.graphics.Bitmap
import io.reactivex.functions.Consumer

/** Shows the picture with the translation drawn over it. */
class RecognitionSuccessConsumer(val fragment: CameraFragment) : Consumer<Bitmap> {
    override fun accept(bitmap: Bitmap) {
        fragment.mCropImageView?.setImageBitmap(bitmap)
        fragment.currentStatus = if (fragment.isScreenShotMode()) 401 else 400
    }
}
