/*
 * Hosts camera translation as a small state machine. If an activity in the other package answers
 * the camera action, it launches that and closes itself. Otherwise it builds a session, registers
 * itself under a type:action key, and dispatches the session. onSessionStateChanged then walks
 * START_REQUEST_PERMISSION, CHECK_EVN (free storage) and PREVIEW, and onRequestPermissionsResult
 * re-enters that path after a permission prompt. loadScreenshot hands an optional screenshot from
 * the intent to the CameraFragment, and a receiver closes the activity when system dialogs are
 * closed.
 */
package com.cylerex.translation.activity

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.camera.translate.photo.CameraFragment
import app.translation.core.SessionAction
import app.translation.core.TranslationType
import app.translation.core.permission.RequiredPermissions
import app.translation.core.dialog.DiskAlertDialogFragment
import app.translation.core.dialog.DiskAlertDialogFragment.DiskAlertListener
import app.translation.core.dispatch.TranslationDispatcher
import app.translation.core.state.SessionState
import app.translation.core.handler.TranslationSessionListener
import app.translation.core.session.TranslationSession
import app.translation.core.session.TranslationSessionImpl
import java.io.File

class CameraActivity : AppCompatActivity(), TranslationSessionListener, DiskAlertListener {

    lateinit var translationSession: TranslationSession
    val closeReceiver = SystemDialogReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sticky immersive mode with the navigation bar hidden, applied before super.onCreate.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        super.onCreate(savedInstanceState)
        val intent = Intent("com.cylerex.translate.CAMERA").setPackage("com.zaz.translate")
        // True when at least one activity in that package resolves the action.
        val redirected = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA).isNotEmpty()
        if (redirected){
            startActivity(intent)
        }
        // Returning here leaves translationSession and the receiver unset.
        if (redirected){
            finish()
            return
        }
       // The session starts with the INITIALIZE action and the START_REQUEST_PERMISSION state, and
       // its type is camera translation.
       translationSession= TranslationSessionImpl().apply {
            update(SessionAction.INITIALIZE)
            update(SessionState.START_REQUEST_PERMISSION)
            type = TranslationType.CAMERA_TRANSLATION
        }
        // The key is the type name, a colon, then the action name, so it is built only after type
        // has been assigned.
        TranslationDispatcher.translationHandlers[translationSession.type.name + ":" + translationSession.action.name] = this
        TranslationDispatcher.dispatch(translationSession)
        registerReceiver(closeReceiver,IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    override fun onSessionStateChanged(session: TranslationSession) {
        when (session.state) {
            SessionState.START_REQUEST_PERMISSION -> {
                // Any missing permission triggers a request with code 100. The flow resumes in
                // onRequestPermissionsResult instead of here.
                if (!hasPermissions(this)) {
                    ActivityCompat.requestPermissions(this, RequiredPermissions.permissions, 100)
                    return
                }
                // The layout is set before loadScreenshot because that method finds the
                // CameraFragment by R.id.container.
                setContentView(R.layout.activity_camerax)
                loadScreenshot()
                // The state is moved to CHECK_EVN first, so resolve sees the session already in
                // that state.
                TranslationDispatcher.dispatch(session.apply {
                    update(SessionState.CHECK_EVN)
                    update(TranslationDispatcher.translationContext.resolve(session))
                })
            }
            SessionState.CHECK_EVN -> {
                // available external storage in KB, -1 when not mounted
                val memory = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    val statFs = StatFs(Environment.getExternalStorageDirectory().path)
                    val blockSize = statFs.blockSizeLong
                    // Example: a block size of 4096 with 10,000 free blocks gives 40,960,000 /
                    // 1024 = 40,000 KB, which passes the check below.
                    statFs.availableBlocksLong * blockSize / 1024
                } else {
                    -1L
                }
                // The threshold is 30 × 1024 = 30,720 KB. The -1 for unmounted storage always
                // fails it. The dialog cannot be cancelled, and its dismissal ends the activity
                // through onDiskAlertDismissed.
                if (memory < 30 * 1024) {
                    val fragment = DiskAlertDialogFragment()
                    fragment.isCancelable = false
                    fragment.show(supportFragmentManager, "DiskAlertDialog")
                } else {
                    TranslationDispatcher.dispatch(session.apply {
                        update(SessionState.PREVIEW)
                        update(TranslationDispatcher.translationContext.resolve(session))
                    })
                }
            }
            else -> {
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // a redirected start finishes in onCreate before the session and the receiver are set up
        if (::translationSession.isInitialized) unregisterReceiver(closeReceiver)
    }

    override fun onDiskAlertDismissed() {
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            100 -> {
                // Permissions are checked again instead of reading grantResults. If any one is
                // still denied, the activity closes.
                if (hasPermissions(applicationContext)) {
                    setContentView(R.layout.activity_camerax)
                    loadScreenshot()
                    TranslationDispatcher.dispatch(translationSession.apply {
                        update(SessionState.CHECK_EVN)
                        // Inside apply, this is the session itself.
                        update(TranslationDispatcher.translationContext.resolve(this))
                    })
                } else {
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed: only the key code is broadcast locally, and the activity does not
        // finish on its own.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("key_event_action").putExtra("key_event_extra", keyCode))
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    fun loadScreenshot() {
        // On Q and later the screenshot arrives as a MediaStore image id, with -1 meaning none was
        // passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val imageId = intent.getLongExtra(TranslationController.SCREENSHOT_ID, -1)
            if (imageId != -1L) {
                Log.d("cjslog", "screen shot:" + imageId)
                val fragment = supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment
                fragment?.let {
                    // For example, id 42 gives the external images content URI with /42 appended.
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId)
                    it.setScreenShotMode(true)
                    it.setImageFromUri(uri)
                }
            }
        } else {
            // Before Q the screenshot arrives as a file path instead, and an empty or missing path
            // skips loading.
            val imagePath = intent.getStringExtra(TranslationController.SCREENSHOT_PATH)
            if (!TextUtils.isEmpty(imagePath)) {
                Log.d("cjslog", "screen shot:" + imagePath)
                val fragment = supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment
                fragment?.let {
                    val file = File(imagePath)
                    Log.d("cjslog", "file exsist:" + file.exists())
                    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果在Android7.0以上,使用FileProvider获取Uri
                        // The authority must match a FileProvider declared for this package, and
                        // the file must lie in its configured paths, or getUriForFile throws.
                        FileProvider.getUriForFile(this, packageName + ".fileProvider", file)
                    } else {
                        Uri.fromFile(file)
                    }
                    it.setScreenShotMode(true)
                    it.setImageFromUri(uri)
                }
            }
        }
    }

    /**
     * Stops at the first permission that is not granted. An empty permission list counts as all
     * granted.
     */
    fun hasPermissions(context: Context): Boolean {
        for (permission in RequiredPermissions.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    companion object {

    }

     /**
      * It is an inner class so it can finish the enclosing activity when the close-system-dialogs
      * broadcast arrives.
      */
     inner class SystemDialogReceiver : BroadcastReceiver() {
        val activity=this@CameraActivity
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    activity.finish()
                 }
            }
         }
    }
}
