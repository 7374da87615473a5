package com.cylerex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.annotation.Keep
import app.translation.overlay.AppContextHolder
import app.translation.overlay.contract.OverlayContract
import app.translation.overlay.util.OverlayUtils
import com.cylerex.translation.activity.CameraActivity

/**
 * Helper class to interact with CameraActivity.
 * Provide methods to start camera recognition or screenshot translation.
 * */
@Keep
object TranslationController {

    internal const val SCREENSHOT_PATH = "screenshot_path"

    internal const val SCREENSHOT_ID = "screenshot_id"

    var serverAppKey: String? = null

    var serverAppSecret: String? = null

    var googleKey: String? = null

    var microsoftKey: String? = null

    /**
     * 初始化设置，保存服务端、谷歌和微软翻译所用的 key
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        serverAppKey: String,
        serverAppSecret: String,
        googleKey: String? = null,
        microsoftKey: String? = null
    ) {
        this.serverAppKey = serverAppKey
        this.serverAppSecret = serverAppSecret
        this.googleKey = googleKey
        this.microsoftKey = microsoftKey
    }


    /**
     * Open the camera to  perform text recognition and translation operations.
     *
     * @param context The context to use. Usually your [android.app.Activity] object.
     * @param requestCode If >= 0, this code will be returned in onActivityResult() when the
     * activity exits.
     * */
    @JvmStatic
    @JvmOverloads
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        context.startActivityForResult(
            Intent(context, CameraActivity::class.java), requestCode
        )
        OverlayUtils.logTraceEvent("PT_enter")
    }

    /**
     * Start translation of the screenshot at the given path.
     * We do not perform permission checks when using this method.
     * Please check the permissions before using this method.
     */
    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        val intent = Intent(context, CameraActivity::class.java).apply {
            putExtra(SCREENSHOT_PATH, screenShotPath)
            putExtra(SCREENSHOT_ID, id)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * 是否开启图片翻译
     * @param enable true 开启 false 不开启
     */
    @JvmStatic
    fun enableScreenShotTranslate(enable: Boolean) {
        if (enable) {
            enableScreenShotTranslate(false)
            val contract = OverlayContract.getInstance(AppContextHolder.appContext)!!
            OverlayContract.checkState()
            contract.listenStartTime = System.currentTimeMillis()
            contract.internalObserver = contract.MediaContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, contract.uiHandler
            )
            contract.externalObserver = contract.MediaContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contract.uiHandler
            )
            contract.context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, contract.internalObserver
            )
            contract.context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, contract.externalObserver
            )
        } else {
            val contract = OverlayContract.getInstance(AppContextHolder.appContext)!!
            OverlayContract.checkState()
            if (contract.internalObserver != null) {
                try {
                    contract.context.contentResolver.unregisterContentObserver(contract.internalObserver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                contract.internalObserver = null
            }
            if (contract.externalObserver != null) {
                try {
                    contract.context.contentResolver.unregisterContentObserver(contract.externalObserver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                contract.externalObserver = null
            }
            contract.listenStartTime = 0L
        }
    }
}
