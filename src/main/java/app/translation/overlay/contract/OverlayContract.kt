/*
 * Detects new screenshots. When a MediaContentObserver sees a change at its content URI, it reads
 * the newest image row. If that image was taken at or after listenStartTime and its path mentions
 * "screenshot", it posts showTapOverlay to the presenter on the main thread. There is one contract
 * per application context.
 */
package app.translation.overlay.contract

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.util.Locale

/** Watches MediaStore for new screenshots and hands each to the presenter. */
class OverlayContract private constructor(val context: Context) {

    interface OverlayListener {
        fun showTapOverlay(imgPath: String, imageId: Long)
    }

    var presenter: OverlayListener? = null
    var listenStartTime = 0L
    var internalObserver: MediaContentObserver? = null
    var externalObserver: MediaContentObserver? = null
    val uiHandler = Handler(Looper.getMainLooper())

    inner class MediaContentObserver(private val contentUri: Uri, handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            context.contentResolver.query(
                contentUri, PROJECTION, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return
                // Indices 0, 1 and 2 follow PROJECTION's order: id, file path, date taken. A null
                // path ends the check.
                val id = cursor.getLong(0)
                val path = cursor.getString(1) ?: return
                val dateTaken = cursor.getLong(2)
                // DATE_TAKEN is in milliseconds, so listenStartTime must be too; with the default
                // 0 every screenshot passes. The match ignores case, so a path in a "Screenshots"
                // folder passes.
                if (dateTaken >= listenStartTime && path.lowercase(Locale.ROOT).contains("screenshot")) {
                    uiHandler.post { presenter?.showTapOverlay(path, id) }
                }
            }
        }
    }

    companion object {
        private val PROJECTION = arrayOf(
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN
        )
        private var instance: OverlayContract? = null

        /** One contract for the app's context. */
        @JvmStatic
        fun getInstance(context: Context): OverlayContract? {
            val appContext = context.applicationContext
            // The cached instance is reused only for the same application context. Otherwise a new
            // one replaces it and starts with no presenter or observers.
            return instance?.takeIf { it.context === appContext }
                ?: OverlayContract(appContext).also { instance = it }
        }

        /** The observers must be changed on the main thread. */
        @JvmStatic
        fun checkState() {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Call it on the main thread" }
        }
    }
}
