/*
 * Runs the camera-translation screen. Setting up the view wires up the camera source's callbacks,
 * the shutter, torch and language buttons, and the local back broadcast. It also registers the
 * fragment as the PREVIEW handler in TranslationDispatcher. A camera picture (onPicturetaked) or
 * an image from a URI (setImageFromUri) goes through translate. translate stops the preview, shows
 * the bitmap and runs an RxJava chain whose mapping steps run on the io scheduler; the result goes
 * to RecognitionSuccessConsumer or RecognitionFailureConsumer. currentStatus records which stage
 * is on screen, and onBack steps back from it.
 */
package com.cylerex.camera.translate.photo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.camera.preview.CameraPreview
import app.camera.preview.CameraSource
import app.translation.core.SessionAction
import app.translation.core.TranslationType
import app.translation.core.dispatch.TranslationDispatcher
import app.translation.core.handler.TranslationSessionListener
import app.translation.core.session.TranslationSession
import app.translation.core.state.SessionState
import app.translation.overlay.model.PhotoMetadata
import app.vision.translate.ImageFrameEmitter
import app.vision.translate.ImageTranslator
import app.vision.translate.TranslationFlatMapper
import com.cylerex.base.view.WheelView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.photo.translation.R
import com.tencent.mmkv.MMKV
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * The camera screen: the live preview, the shutter, the torch and the language pair. A picture,
 * or a screenshot, is shown, recognised and translated, and the translation drawn over it.
 */
class CameraFragment : Fragment(), CameraSource.CameraCallback, TranslationSessionListener {

    /**
     * Language codes are read from the default MMKV store under key_source_lang and
     * key_target_lang. Without a stored value, the source is "en" and the target is the device
     * language. Both must stay non-null, because translate and showLanguageSheet read them with
     * !!.
     */
    val sourceLiveData = MutableLiveData(MMKV.defaultMMKV().decodeString("key_source_lang", null) ?: "en")
    val targetLiveData = MutableLiveData(
        MMKV.defaultMMKV().decodeString("key_target_lang", null) ?: Locale.getDefault().language
    )

    /** 0: the live preview, 300: a picture, 400: a translated picture, 401: a translated screenshot. */
    var currentStatus = STATUS_PREVIEW
    /**
     * Set to null in onDestroyView; RecognitionSuccessConsumer writes the translated bitmap into
     * it.
     */
    var mCropImageView: ImageView? = null
    var imgTranslate: ImageTranslator? = null

    private val cameraSource: CameraSource = CameraPreview()
    private var screenShotMode = false
    private var pendingUri: Uri? = null
    private var torchButton: Button? = null
    /**
     * Holds the torch state the camera source last reported, not the last click.
     */
    private var torch = false
    /**
     * Back arrives as a local broadcast with the action key_event_action. The receiver is
     * registered only while the view exists.
     */
    private val backReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onBack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mCropImageView = view.findViewById(R.id.crop_image)
        cameraSource.setStatusCallback(this)
        cameraSource.attach(requireContext(), view.findViewById(R.id.preview_container), viewLifecycleOwner)
        view.findViewById<View>(R.id.shutter_button).setOnClickListener { cameraSource.bindEvents() }
        torchButton = view.findViewById<Button>(R.id.torch_button).apply {
            // Asks for the opposite of the reported state; the label changes only when
            // onStatusChange confirms it.
            setOnClickListener { cameraSource.setTorch(!torch) }
        }
        val languageButton = view.findViewById<Button>(R.id.language_button)
        languageButton.setOnClickListener { showLanguageSheet() }
        // One observer serves both LiveData, so a change to either one redraws the whole language
        // pair.
        val showPair = Observer<String> {
            languageButton.text = getString(
                R.string.language_pair, displayName(sourceLiveData.value), displayName(targetLiveData.value)
            )
        }
        sourceLiveData.observe(viewLifecycleOwner, showPair)
        targetLiveData.observe(viewLifecycleOwner, showPair)
        // A dispatched session keyed CAMERA_TRANSLATION:PREVIEW now reaches onSessionStateChanged.
        // Each new view registers again, replacing the entry.
        TranslationDispatcher.translationHandlers[
            TranslationType.CAMERA_TRANSLATION.name + ":" + SessionAction.PREVIEW.name] = this
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(backReceiver, IntentFilter("key_event_action"))
        // Handles a URI that was passed to setImageFromUri before the view existed.
        pendingUri?.let { setImageFromUri(it) }
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(backReceiver)
        cameraSource.destroy()
        mCropImageView = null
        super.onDestroyView()
    }

    override fun onSessionStateChanged(session: TranslationSession) {
        // Only the PREVIEW state starts the camera; other states are ignored here.
        if (session.state == SessionState.PREVIEW) cameraSource.start()
    }

    override fun onStatusChange(status: Int) {
        // As CameraCallback defines it, status 0 means the torch is on and any other value means
        // off.
        torch = status == 0
        torchButton?.setText(if (torch) R.string.torch_on else R.string.torch_off)
    }

    override fun onPicturetaked(data: ByteArray, metadata: PhotoMetadata) {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        // Bytes that can't be decoded take the failure path without reaching translate, so the
        // preview keeps running and currentStatus stays as it was.
        if (bitmap == null) onPicturetakeFail(IllegalArgumentException("not an image")) else translate(bitmap, metadata)
    }

    override fun onPicturetakeFail(error: Exception) {
        RecognitionFailureConsumer(this).accept(error)
    }

    fun isScreenShotMode() = screenShotMode

    fun setScreenShotMode(enabled: Boolean) {
        screenShotMode = enabled
    }

    /** Shows and translates the image at uri, once the view exists. */
    fun setImageFromUri(uri: Uri) {
        // Before onViewCreated, or after onDestroyView, the URI is stored and handled when the
        // next view is created.
        if (view == null) {
            pendingUri = uri
            return
        }
        pendingUri = null
        val bitmap = try {
            // A null stream, or an exception while opening or decoding, ends with a null bitmap
            // and the failure toast.
            requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // An image from a URI has no capture metadata, so the translator gets null.
        if (bitmap == null) onPicturetakeFail(IllegalArgumentException("no image at $uri")) else translate(bitmap, null)
    }

    fun showProgress(show: Boolean) {
        view?.findViewById<View>(R.id.progress)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun translate(bitmap: Bitmap, metadata: PhotoMetadata?) {
        // The preview stops first so the picture stays on screen; onBack starts it again.
        cameraSource.stop()
        currentStatus = STATUS_PICTURE
        mCropImageView?.apply {
            setImageBitmap(bitmap)
            visibility = View.VISIBLE
        }
        // The languages are read once, here; changing them later does not affect this run.
        val translator = ImageTranslator(
            requireContext(), bitmap, sourceLiveData.value!!, targetLiveData.value!!, metadata
        )
        imgTranslate = translator
        val image = FirebaseVisionImage.fromBitmap(bitmap)
        // Emission starts on the subscribing main thread, then flatMap and map run on the io
        // scheduler, and results come back to the main thread. bindUntilEvent ends the chain when
        // the fragment is destroyed, and doFinally hides the progress after success, error or that
        // ending.
        Flowable.create(ImageFrameEmitter(image), BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.io())
            .flatMap(TranslationFlatMapper(translator, image))
            .map(BitmapTranslateFunction(bitmap))
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress(true) }
            .doFinally { showProgress(false) }
            .subscribe(RecognitionSuccessConsumer(this), RecognitionFailureConsumer(this))
    }

    /** Back: from a picture or a result to the live preview; else, or for a screenshot, close. */
    private fun onBack() {
        // In screenshot mode, back always finishes the activity, even while a result is shown.
        // Otherwise any status other than the preview drops the translator, hides the picture and
        // starts the camera again.
        if (!screenShotMode && currentStatus != STATUS_PREVIEW) {
            currentStatus = STATUS_PREVIEW
            imgTranslate = null
            mCropImageView?.visibility = View.GONE
            cameraSource.start()
        } else {
            activity?.finish()
        }
    }

    private fun showLanguageSheet() {
        val dialog = BottomSheetDialog(requireContext())
        val sheet = layoutInflater.inflate(R.layout.layout_language_sheet, null)
        // The AtomicReference holders let the wheel listeners and the confirm listener share the
        // current choice, starting from the stored tags.
        val sourceLocale = AtomicReference<Locale?>(Locale.forLanguageTag(sourceLiveData.value!!))
        val targetLocale = AtomicReference<Locale?>(Locale.forLanguageTag(targetLiveData.value!!))
        val sources = LocaleListCompat.forLanguageTags(LatinLanguageCodesSupplier())
        val targets = LocaleListCompat.forLanguageTags(ExtendedLanguageCodesSupplier())
        setUpWheel(sheet.findViewById(R.id.source_wheel), sources, sourceLocale.get(),
            SourceLocaleWheelListener(sourceLocale, sources))
        setUpWheel(sheet.findViewById(R.id.target_wheel), targets, targetLocale.get(),
            TargetLocaleWheelListener(targetLocale, targets))
        sheet.findViewById<View>(R.id.confirm_button)
            .setOnClickListener(LanguageConfirmClickListener(this, sourceLocale, targetLocale, dialog))
        dialog.setContentView(sheet)
        dialog.show()
    }

    private fun setUpWheel(
        wheel: WheelView, locales: LocaleListCompat, current: Locale?,
        listener: WheelView.OnItemSelectedListener<String>
    ) {
        wheel.setData((0 until locales.size()).map { locales[it]!!.displayName })
        // If the current locale is not in the list, indexOf returns -1, so the wheel falls back to
        // the first entry.
        wheel.setSelectedItemPosition(maxOf(locales.indexOf(current), 0))
        wheel.setOnItemSelectedListener(listener)
    }

    private fun displayName(tag: String?) = Locale.forLanguageTag(tag ?: "").displayName

    companion object {
        const val STATUS_PREVIEW = 0
        /**
         * 400 and 401 are set directly by RecognitionSuccessConsumer; no constant names them.
         */
        const val STATUS_PICTURE = 300
    }
}
