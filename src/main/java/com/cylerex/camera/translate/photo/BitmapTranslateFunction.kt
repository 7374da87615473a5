/*
 * Wraps a fixed original bitmap as an RxJava mapping step that blends each incoming translation
 * bitmap onto it and returns the result.
 */
package com.cylerex.camera.translate.photo

import android.graphics.Bitmap
import app.translation.overlay.util.OverlayUtils
import io.reactivex.functions.Function

class BitmapTranslateFunction(val bitmap: Bitmap) : Function<Bitmap, Bitmap> {
    override fun apply(translationBitmap: Bitmap): Bitmap {
        // Merge results with the original image.
        return OverlayUtils.blendBitmaps(bitmap, translationBitmap, 0)
    }
}
