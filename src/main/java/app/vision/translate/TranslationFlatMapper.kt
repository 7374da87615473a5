/*
 * Turns each recognition result into a Flowable of its rendered translation bitmap. It records the
 * result on the translator and pairs it with the image's bitmap. BUFFER only matters if the source
 * emits faster than items are requested, and it emits at most one item.
 */
package app.vision.translate

import android.graphics.Bitmap
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

class TranslationFlatMapper(
    private val translator: ImageTranslator,
    private val image: FirebaseVisionImage
) : Function<FirebaseVisionText, Publisher<out Bitmap>> {

    override fun apply(text: FirebaseVisionText): Publisher<out Bitmap> {
        translator.visionText = text
        val bitmap = image.bitmap
        return Flowable.create(
            TranslationFlowableSource(
                translator,
                text,
                bitmap
            ), BackpressureStrategy.BUFFER)
    }
}
