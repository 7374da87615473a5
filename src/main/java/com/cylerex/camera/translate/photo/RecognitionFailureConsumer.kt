package com.cylerex.camera.translate.photo

import android.widget.Toast
import com.photo.translation.R
import io.reactivex.functions.Consumer

/** Says that no text was recognised or translated; the picture stays. */
class RecognitionFailureConsumer(val fragment: CameraFragment) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        error.printStackTrace()
        fragment.context?.let { Toast.makeText(it, R.string.recognition_failed, Toast.LENGTH_SHORT).show() }
    }
}
