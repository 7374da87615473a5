/*
 * Gives the library, under Robolectric, what a device would: a translation server, a content
 * provider, granted permissions, mounted storage and a camera scene file. It also drives the
 * library as a user would. openCamera goes through the library's own entry point to
 * CameraActivity, and shoot and waitFor pump the main looper while background work runs.
 * MediaStoreProvider keeps image rows in memory and sends a change notification on each add, so
 * tests can drop in pictures for the library to find.
 */
package com.photo.translation

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import app.translation.core.permission.RequiredPermissions
import com.cylerex.TranslationController
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.TranslationContentProvider
import com.cylerex.translation.activity.CameraActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import server.TranslationServer
import java.io.File
import java.nio.file.Files

/** The host's part: what Android and a phone give the library when the app starts. */
object Phone {
    /**
     * Created on first use only and reused after that; its URL is published as the system property
     * translation.server.url as soon as the server exists.
     */
    private val server by lazy { TranslationServer().also { System.setProperty("translation.server.url", it.url) } }

    /** Starts the library as Android does, with permissions granted and free storage. */
    fun start(scene: File? = null, freeBlocks: Int = 100_000) {
        // Reading the property is what starts the lazy server; the value itself is not used.
        server
        Robolectric.setupContentProvider(TranslationContentProvider::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*RequiredPermissions.permissions)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Total, free and available blocks all take freeBlocks, so the external directory looks
        // entirely free at that size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks)
        // System properties outlive a test, so without the clear a start with no scene would leave
        // the camera seeing the previous test's picture.
        if (scene != null) System.setProperty("camera.scene", scene.path) else System.clearProperty("camera.scene")
    }

    /** A host activity opens the camera screen. */
    fun openCamera(): ActivityController<CameraActivity> {
        // startCameraCollection needs a running Activity; the intent it starts is only recorded by
        // the shadow, so the camera activity is built from that intent on the next line.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TranslationController.startCameraCollection(host)
        return Robolectric.buildActivity(CameraActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /**
     * Throws if the container holds no CameraFragment.
     */
    fun fragment(activity: CameraActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.container) as CameraFragment

    /** Taps the shutter and waits for the result or the failure message. */
    fun shoot(fragment: CameraFragment) {
        fragment.requireView().findViewById<View>(R.id.shutter_button).performClick()
        // Any toast also ends the wait, so callers check currentStatus afterwards to tell a result
        // from a failure.
        waitFor { fragment.currentStatus >= 400 || ShadowToast.getLatestToast() != null }
    }

    /** Runs the main thread until the condition holds, while recognition and translation work. */
    fun waitFor(condition: () -> Boolean) {
        // A wall-clock limit of 60 seconds: recognition and the server run on other threads, so
        // their time passes for real, not on the paused looper.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs the main-thread tasks already due; the sleep then gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A picture from the test resources, as a file of its own. */
    fun picture(name: String, fileName: String = name): File {
        val file = File(Files.createTempDirectory("phone").toFile(), fileName)
        // Needed because fileName may contain folders, such as
        // Pictures/Screenshots/Screenshot_1.png.
        file.parentFile!!.mkdirs()
        // The resource must be on the test classpath; a missing one fails here with a
        // NullPointerException from !!.
        javaClass.getResourceAsStream("/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }
}

/** Stands for Android's MediaStore provider: image rows and their files. */
class MediaStoreProvider : ContentProvider() {
    private class Image(val id: Long, val file: File, val dateTaken: Long)

    private val images = mutableListOf<Image>()

    fun add(file: File, dateTaken: Long = System.currentTimeMillis()): Long {
        /**
         * Ids run 1, 2, 3 in the order of adding, and the returned id is the new list size; the
         * third add returns 3.
         */
        images += Image(images.size + 1L, file, dateTaken)
        /**
         * Content observers on the external images URI learn of the new row through this
         * notification.
         */
        context!!.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        return images.size.toLong()
    }

    /**
     * The uri, selection, arguments and sort are ignored: every row comes back, newest dateTaken
     * first, and a null projection throws at the !! below.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            images.sortedByDescending { it.dateTaken }.forEach { image ->
                addRow(projection!!.map {
                    // Every column other than _ID and DATA is filled with dateTaken.
                    when (it) {
                        MediaStore.Images.Media._ID -> image.id
                        MediaStore.Images.Media.DATA -> image.file.path
                        else -> image.dateTaken
                    }
                })
            }
        }

    /**
     * The id is parsed from the uri; an id with no row throws NoSuchElementException from first.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        images.first { it.id == ContentUris.parseId(uri) }.file, ParcelFileDescriptor.MODE_READ_ONLY
    )

    /**
     * The remaining operations do nothing: there is no type, inserts give null, and deletes and
     * updates report 0 rows.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
