/*
 * Adapts on-device text recognition of one image into a Flowable source. subscribe starts
 * recognition, and the success listener emits the result once. When no text block is found, it
 * emits a CaptureException instead. The failure listener prints the error and forwards it. Both
 * listeners skip a cancelled emitter, and neither calls onComplete.
 */
package app.vision.translate

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class ImageFrameEmitter(private val image: FirebaseVisionImage) : FlowableOnSubscribe<FirebaseVisionText> {

    override fun subscribe(emitter: FlowableEmitter<FirebaseVisionText>) {
        FirebaseVision.getInstance()
            .onDeviceTextRecognizer
            .processImage(image)
            .addOnSuccessListener(TextSuccessListener(emitter))
            .addOnFailureListener(TextErrorListener(emitter))
    }

    private class TextSuccessListener(
        private val emitter: FlowableEmitter<FirebaseVisionText>
    ) : OnSuccessListener<FirebaseVisionText> {
        override fun onSuccess(text: FirebaseVisionText) {
            if (!emitter.isCancelled) {
                if (text.textBlocks.isEmpty()) {
                    // tryOnError does not pass the error to the global handler when the stream has
                    // already terminated.
                    emitter.tryOnError(CaptureException())
                } else {
                    emitter.onNext(text)
                }
            }
        }
    }

    private class TextErrorListener(private val emitter: FlowableEmitter<FirebaseVisionText>) : OnFailureListener {
        override fun onFailure(error: Exception) {
            error.printStackTrace()
            if (!emitter.isCancelled) emitter.tryOnError(error)
        }
    }
}
