package app.translation.core.permission

import android.Manifest
import android.os.Build

/** The camera, and reading images for screenshots. */
object RequiredPermissions {
    @JvmField
    val permissions: Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    )
}
