/*
 * Robolectric tests of the camera-translation screen, driven through the Phone helper. They cover
 * capture with and without initialization or text, back navigation, the torch, permission results,
 * low storage, a redirect app and closing system dialogs. Each test sets the scene with
 * Phone.start, opens the camera activity, and checks the fragment's public state, its views and
 * the latest toast.
 */
package com.photo.translation

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.camera.capture.CameraListener
import app.camera.capture.controls.Flash
import com.cylerex.TranslationController
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.translate.photo.CameraFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraTranslationTest {

    /**
     * Expects the camera view to be the first child of preview_container; otherwise the cast
     * throws.
     */
    private fun camera(fragment: CameraFragment) =
        fragment.requireView().findViewById<FrameLayout>(R.id.preview_container).getChildAt(0) as CameraView

    @Test
    fun photoOfEnglishTextIsShownWithItsSpanishTranslation() {
        Phone.start(Phone.picture("text.png"))
        TranslationController.initialize("server-key", "server-secret")
        val fragment = Phone.fragment(Phone.openCamera().get())
        // Set before shooting, so translate reads "es" as the target; the source keeps its stored
        // or "en" default.
        fragment.targetLiveData.value = "es"
        assertTrue(camera(fragment).isOpened())

        Phone.shoot(fragment)

        // 400 means RecognitionSuccessConsumer ran outside screenshot mode.
        assertEquals(400, fragment.currentStatus)
        val translator = fragment.imgTranslate!!
        val blocks = translator.visionText!!.textBlocks.map { it.text }
        assertEquals(listOf("We have a small house", "The dog is black"), blocks)
        assertEquals("Tenemos una casa pequeña", translator.translateText(blocks[0])!!.translation)
        assertNotNull(fragment.mCropImageView!!.drawable)
    }

    @Test
    fun captureBeforeInitializeShowsTheFailureMessage() {
        // With the server key cleared, the capture fails. The status still reads STATUS_PICTURE,
        // because translate set it before the chain failed and the failure consumer leaves it
        // alone.
        TranslationController.serverAppKey = null
        Phone.start(Phone.picture("text.png"))
        val fragment = Phone.fragment(Phone.openCamera().get())

        Phone.shoot(fragment)

        assertEquals("No text was recognised or translated", ShadowToast.getTextOfLatestToast())
        assertEquals(CameraFragment.STATUS_PICTURE, fragment.currentStatus)
    }

    @Test
    fun noTextShowsTheFailureAndBackReturnsToThePreviewThenCloses() {
        Phone.start(Phone.picture("blank.png"))
        TranslationController.initialize("server-key", "server-secret")
        val activity = Phone.openCamera().get()
        val fragment = Phone.fragment(activity)

        Phone.shoot(fragment)
        assertEquals("No text was recognised or translated", ShadowToast.getTextOfLatestToast())
        // A failed translation keeps the picture on screen, and the camera stays stopped because
        // translate stopped it first.
        assertEquals(View.VISIBLE, fragment.mCropImageView!!.visibility)
        assertFalse(camera(fragment).isOpened())

        // The first back returns to the preview, which matches onBack's branch for a non-preview
        // status outside screenshot mode. The second back finds STATUS_PREVIEW and finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        Phone.waitFor { fragment.currentStatus == CameraFragment.STATUS_PREVIEW }
        assertEquals(View.GONE, fragment.mCropImageView!!.visibility)
        assertTrue(camera(fragment).isOpened())
        assertFalse(activity.isFinishing)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        Phone.waitFor { activity.isFinishing }
    }

    @Test
    fun noPictureFileFailsTheCapture() {
        Phone.start(scene = null)
        TranslationController.initialize("server-key", "server-secret")
        val fragment = Phone.fragment(Phone.openCamera().get())

        Phone.shoot(fragment)

        assertEquals("No text was recognised or translated", ShadowToast.getTextOfLatestToast())
        // With no picture file the failure never reaches translate, so the status stays
        // STATUS_PREVIEW.
        assertEquals(CameraFragment.STATUS_PREVIEW, fragment.currentStatus)
    }

    @Test
    fun anotherCameraListenerLeavesThePictureToThePreview() {
        Phone.start(scene = null)
        val fragment = Phone.fragment(Phone.openCamera().get())
        // Puts a plain CameraListener first in the camera view's listener list; the capture is
        // still expected to end in the failure toast.
        camera(fragment).listeners.add(0, CameraListener())

        Phone.shoot(fragment)

        assertEquals("No text was recognised or translated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun torchTurnsOnAndOff() {
        Phone.start()
        val fragment = Phone.fragment(Phone.openCamera().get())
        val torch = fragment.requireView().findViewById<Button>(R.id.torch_button)

        // Each click asks for the opposite of the fragment's torch field. The label follows
        // onStatusChange, so this also checks that the camera source reports 0 and then 1.
        torch.performClick()
        assertEquals(Flash.TORCH, camera(fragment).flash)
        assertEquals("Torch on", torch.text)

        torch.performClick()
        assertEquals(Flash.OFF, camera(fragment).flash)
        assertEquals("Torch off", torch.text)
    }

    @Test
    fun refusedPermissionsFinish() {
        Phone.start()
        val application = RuntimeEnvironment.getApplication()
        // Denies every permission in RequiredPermissions, so opening the screen has to request
        // them.
        shadowOf(application).denyPermissions(*app.translation.core.permission.RequiredPermissions.permissions)
        val activity = Phone.openCamera().get()
        assertNotNull(shadowOf(activity).lastRequestedPermission)

        // An empty result while the permissions are still denied must finish the activity.
        activity.onRequestPermissionsResult(100, arrayOf(), intArrayOf())

        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedPermissionsGoOnToTheStorageCheck() {
        Phone.start(freeBlocks = 100)
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).denyPermissions(*app.translation.core.permission.RequiredPermissions.permissions)
        val activity = Phone.openCamera().get()
        // The permissions are granted after the request but before the result, so the result
        // handler should see them granted and go on to the storage check. The low free-block count
        // then brings up the DiskAlertDialog.
        shadowOf(application).grantPermissions(*app.translation.core.permission.RequiredPermissions.permissions)

        activity.onRequestPermissionsResult(100, arrayOf(), intArrayOf())

        Phone.waitFor { activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") != null }
    }

    @Test
    fun installedRedirectAppTakesOverAndTheScreenCloses() {
        Phone.start()
        val redirect = Intent("com.cylerex.translate.CAMERA").setPackage("com.zaz.translate")
        // Makes the redirect intent resolvable, so the screen is expected to start it and finish.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(redirect,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.zaz.translate"; name = "Camera" } })
        val screen = Phone.openCamera()

        assertEquals(redirect.action, shadowOf(screen.get()).nextStartedActivity.action)
        assertTrue(screen.get().isFinishing)
        screen.destroy()
    }

    @Test
    fun lowStorageShowsTheDialogWhoseButtonFinishes() {
        Phone.start(freeBlocks = 100)
        val activity = Phone.openCamera().get()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") as DialogFragment)
            .dialog as AlertDialog

        // The positive button calls onDiskAlertDismissed on the activity, which is expected to
        // finish it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.waitFor { activity.isFinishing }
    }

    @Test
    fun closingSystemDialogsClosesTheScreen() {
        Phone.start()
        val activity = Phone.openCamera().get()

        // The screen is expected to finish once ACTION_CLOSE_SYSTEM_DIALOGS reaches it.
        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))

        Phone.waitFor { activity.isFinishing }
    }
}
