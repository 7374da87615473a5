/*
 * Translates recognized text blocks and paints each translation over a copy of a photo.
 * renderTranslation copies the bitmap and, for each block with a bounding box and corner points,
 * calls translateText. translateText maps the language tags through LocaleAliases and blocks on
 * the translation stream. Each translation is drawn by inflating a text view sized to the block's
 * box and rendering it into its own bitmap. That bitmap is then drawn at the block's first corner
 * point. If no block translated, CaptureException is thrown.
 */
package app.vision.translate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.locale.alias.LocaleAliases
import app.translation.overlay.AppContextHolder
import app.translation.overlay.model.PhotoMetadata
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.tengine.Trans
import com.cylerex.tengine.TranslatorBuilder
import com.cylerex.tengine.lang.languageTagToLangMap
import com.cylerex.tengine.translateByOFSCTranslator

class ImageTranslator(
        private val context: Context,
        var sourceBitmap: Bitmap,
        var sourceLanguage: String,
        var targetLanguage: String,
        var orientation: PhotoMetadata?
) {

    /**
     * Set by TranslationFlatMapper to the latest recognition result before rendering.
     */
    var visionText: FirebaseVisionText? = null

    @Throws(CaptureException::class)
    fun renderTranslation(visionText: FirebaseVisionText, bitmap: Bitmap): Bitmap {
        // The result keeps the source size and config, and the original is drawn first so
        // untranslated areas stay visible.
        val resultBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        val backgroundPaint = Paint().apply {
            color = Color.WHITE
        }

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            density = AppContextHolder.appContext.resources.displayMetrics.density
            color = Color.BLACK
            textAlign = Paint.Align.LEFT
        }

        var successfulTranslation = false
        visionText.textBlocks.forEach { textBlock: FirebaseVisionText.TextBlock ->
            textBlock.boundingBox ?: return@forEach
            val text = textBlock.text
            // Blocks lacking either a bounding box or corner points are skipped; the first corner
            // point is where the block image is placed.
            val startPoint = (textBlock.cornerPoints ?: return@forEach)[0]

            // A failed translation is logged and treated like a null result, so one bad block does
            // not stop the others.
            val convertedText = try {
                translateText(text)?.translation
            } catch (e: Exception) {
                Log.d("ocrlog","error", e)
                e.printStackTrace()
                null
            }

            // Any non-null translation marks the whole render as a success.
            convertedText?.let { translation ->
                successfulTranslation = true
                textBlock.boundingBox?.let { rect ->
                    val textView =
                        LayoutInflater.from(context).inflate(R.layout.layout_text, null) as AppCompatTextView

                    // The detached view has no parent to lay it out, so it is laid out by hand to
                    // the box; for example, a 300 by 80 box yields a 300 by 80 view and block
                    // bitmap.
                    textView.layout(rect.left, rect.top, rect.right, rect.bottom)
                    textView.width = rect.width()
                    textView.height = rect.height()
                    textView.layoutParams = ViewGroup.LayoutParams(rect.width(), rect.height())

                    // 宽高重新计算
                    textView.measure(0, 0)
                    textView.setBackgroundColor(Color.WHITE)
                    textView.text = translation

                    val blockBitmap =
                        Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    // The view draws its white background and the translated text into a bitmap
                    // exactly the size of the box.
                    textView.draw(Canvas(blockBitmap))

                    blockBitmap
                }?.let { blockBitmap ->
                    canvas.drawBitmap(blockBitmap, startPoint.x.toFloat(), startPoint.y.toFloat(), Paint())
                }
            }
        }

        // Raised when every block lacked geometry or failed to translate, including when there are
        // no blocks at all.
        if (!successfulTranslation) throw CaptureException()
        return resultBitmap
    }

    /**
     * Runs synchronously, because blockingSingle waits on the calling thread for the translator's
     * single emission.
     */
    fun translateText(text: String): HiTranslator.Result? {
        languageTagToLangMap()
        // Tags without an alias fall back to English.
        val sourceLang = LocaleAliases.instance()[sourceLanguage]?: "en"
        val targetLang =
            LocaleAliases.instance()[targetLanguage]?: "en"
        val trans = Trans(sourceLang, targetLang, text)
        val translatorResult =translateByOFSCTranslator(context, trans, TranslatorConfigurer).blockingSingle().result
        translatorResult?.let {
            // The Result reports the language tags as given, not the mapped values.
            return HiTranslator.Result(
                sourceLanguage,
                targetLanguage,
                text,
                it.translation,
                it.code,
                it.errorMessage
            )
        }
        Log.d("ocrlog","result null")
        return null
    }

    /**
     * Supplies the keys from TranslationController, enables offline translation and turns off
     * model download.
     */
    private object TranslatorConfigurer : (TranslatorBuilder) -> Unit {
        override fun invoke(builder: TranslatorBuilder) {
            builder.apply {
                setServerAppKey(TranslationController.serverAppKey)
                setServerAppSecret(TranslationController.serverAppSecret)
                setGoogleKey(TranslationController.googleKey)
                setMicrosoftKey(TranslationController.microsoftKey)
                isDownloadModelIfNeeded(false)
                isEnabledOfflineTranslate(true)
            }
        }
    }
}
