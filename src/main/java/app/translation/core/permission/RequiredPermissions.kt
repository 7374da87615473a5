/*
 * The runtime permissions to request: the camera, plus READ_MEDIA_IMAGES from Android 13
 * (TIRAMISU) on, or READ_EXTERNAL_STORAGE before that.
 */
package app.translation.core.permission

import android.Manifest
import android.os.Build

/** The camera, and reading images for screenshots. */
object RequiredPermissions {
    @JvmField
    val permissions: Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    )
}
