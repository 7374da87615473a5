/*
 * Handles the confirm tap of the language bottom sheet. It saves the chosen source and target
 * locales as language tags, both in MMKV and in the fragment's live data, and closes the sheet.
 * When the fragment is in status 400 or 401 and has a cropped image, a translator and recognized
 * text, it reruns translation with the new language pair. Translated bitmaps are blended onto the
 * crop image on a single background thread and delivered on the main thread to the recognition
 * consumers. A trace event records the chosen pair last.
 */
package com.cylerex.camera.translate.photo

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import app.vision.translate.TranslationFlowableSource
import app.translation.overlay.util.OverlayUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.tencent.mmkv.MMKV
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

class LanguageConfirmClickListener(
    val fragment: CameraFragment,
    val sourceLocale: AtomicReference<Locale?>,
    val targetLocale: AtomicReference<Locale?>,
    val dialog: BottomSheetDialog
) : View.OnClickListener {
    /**
     * Both locale references must be set before a tap, because each get() is unwrapped with !!.
     * For English and French, the stored tags are en and fr.
     */
    @SuppressLint("CheckResult")
    override fun onClick(view: View?) {
        MMKV.defaultMMKV()
            .encode(
                "key_source_lang",
                sourceLocale.get()!!.toLanguageTag()
            )
        MMKV.defaultMMKV().encode(
            "key_target_lang",
            targetLocale.get()!!.toLanguageTag()
        )

        // The live data is updated here, before it is read back below, so the translator receives
        // the new tags instead of the previous pair.
        fragment.sourceLiveData.value = sourceLocale.get()!!.toLanguageTag()
        fragment.targetLiveData.value = targetLocale.get()!!.toLanguageTag()
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        val onSuccessConsumer = RecognitionSuccessConsumer(fragment)
        val onErrorConsumer = RecognitionFailureConsumer(fragment)
        // Re-translate the cropped image with the newly chosen languages
        var transMode = false
        // Only these two statuses trigger a re-translation. In any other status, the tap just
        // saves the languages, closes the sheet and logs the event.
        when (fragment.currentStatus) {
            400, 401 -> {
                transMode = true
            }
        }
        val cropImageView = fragment.mCropImageView
        var transBitmap: Bitmap? = null
        val drawable = cropImageView?.drawable
        if (transMode) drawable?.let { transBitmap = drawable.toBitmap() }
        val imageTranslator = fragment.imgTranslate
        val sourceLang = fragment.sourceLiveData.value
        val targetLang = fragment.targetLiveData.value
        // Every piece must be present. If any of them is null, nothing is retranslated and the
        // method goes straight to logging.
        if ((transMode) && cropImageView != null && drawable != null && transBitmap != null && imageTranslator != null && sourceLang != null && targetLang != null) {
            var capturedFlowable: Flowable<Bitmap>? = null
            val result: FirebaseVisionText? = imageTranslator.visionText
            // If there is no earlier recognized text, the flowable stays null and the safe-call
            // chain below subscribes to nothing.
            if (result != null) {
                imageTranslator.sourceLanguage = sourceLang
                imageTranslator.targetLanguage = targetLang
                imageTranslator.sourceBitmap.let { viewBitmap ->
                    capturedFlowable =
                        Flowable.create(
                            TranslationFlowableSource(
                                imageTranslator,
                                result, viewBitmap
                            ), BackpressureStrategy.BUFFER
                        )
                }
            }
            // The blend target is the crop view's bitmap, taken before the work starts. The stream
            // is disposed when the fragment reaches ON_DESTROY.
            capturedFlowable?.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                ?.map(BitmapTranslateFunction(transBitmap!!))?.subscribeOn(Schedulers.single())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe(SubscribeAction(this, onSuccessConsumer, onErrorConsumer))
                ?.doFinally(FinallyAction(this, onSuccessConsumer, onErrorConsumer))
                ?.subscribe(onSuccessConsumer, onErrorConsumer)
        }

        // Logs the source and target tags joined by an ampersand, for example en&fr, but only if
        // both live data values are non-null.
        fragment.sourceLiveData.value?.let { source ->
            fragment.targetLiveData.value?.let { target ->
                // log click
                // 用户确认开始识别时，记录源语言与目标语言
                OverlayUtils.logTraceEvent(
                    "PT_lan_click_success", "source_target_language",
                    source + "&" + target
                )
            }
        }
    }
}
