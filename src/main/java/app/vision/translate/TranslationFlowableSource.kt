/*
 * When subscribed, renders the translation bitmap and emits it rotated back by the photo's
 * orientation. Rendering runs on the subscribing thread. Any exception, including
 * CaptureException, becomes an error unless the stream was cancelled.
 */
package app.vision.translate

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class TranslationFlowableSource(
    private val translator: ImageTranslator,
    private val text: FirebaseVisionText,
    private val bitmap: Bitmap
) : FlowableOnSubscribe<Bitmap> {

    override fun subscribe(emitter: FlowableEmitter<Bitmap>) {
        try {
            val translationBitmap = translator.renderTranslation(text, bitmap)
            if (!emitter.isCancelled) {
                val orientation = translator.orientation
                // Degrees are divided by 90, so 90 gives one quarter turn and a -90 rotation; any
                // other value, for example 45 giving 0, leaves the image unrotated.
                val quarterTurns = if (orientation != null) (orientation.degrees / 90) else 0
                val angle = when (quarterTurns) {
                    1 -> -90
                    2 -> -180
                    3 -> -270
                    else -> 0
                }
                val matrix = Matrix().apply {
                    postRotate(angle.toFloat())
                }
                // With the matrix and filtering, createBitmap builds a new bitmap whose width and
                // height swap for an odd quarter turn; no onComplete follows.
                emitter.onNext(
                    Bitmap.createBitmap(
                        translationBitmap,
                        0, 0,
                        translationBitmap.width, translationBitmap.height,
                        matrix, true
                    )
                )
            }
        } catch (e: Exception) {
            if (!emitter.isCancelled) emitter.tryOnError(e)
        }
    }
}
