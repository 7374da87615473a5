/*
 * Uses the provider's onCreate as an early start-up hook: it initializes the translation
 * dispatcher every time, and on the main thread it also wires the overlay presenter and trace
 * event into AppContextHolder and initializes MMKV. Insert, query and getType return null, and
 * update and delete return 0, so the provider serves no data.
 */
package com.cylerex.translation

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import app.translation.overlay.AppContextHolder
import app.translation.overlay.TapOverlayPresenter
import app.translation.overlay.contract.OverlayContract
import app.translation.core.dispatch.TranslationDispatcher
import com.cylerex.base.trace.ITraceEvent
import com.tencent.mmkv.MMKV

/**
 * 接存在的意义，在于提供依赖
 */
class TranslationContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        TranslationDispatcher.init(context!!)
        // Everything below runs only when onCreate is on the main looper; otherwise only the
        // dispatcher is initialized.
        if (Looper.myLooper()==Looper.getMainLooper()){
            AppContextHolder.appContext = context!!
            OverlayContract.getInstance(context!!)!!.presenter= TapOverlayPresenter(context!!)
            // Left null when the class is absent, fails to instantiate, or is not an ITraceEvent,
            // because the as? cast yields null.
            AppContextHolder.traceEvent = try {
                Class.forName("com.cylerex.base.trace.HiTranslatTrace").newInstance() as? ITraceEvent
            } catch (e: Exception) {
                null
            }
            // Uses the context stored just above, so it must stay after that assignment.
            MMKV.initialize(AppContextHolder.appContext)
        }

        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?)= 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0


    override fun getType(uri: Uri): String? = null

}
