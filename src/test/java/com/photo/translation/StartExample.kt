/*
 * Reads the scene or screenshot path from system properties, starts the library and reaches the
 * camera fragment. With no screenshot it presses the shutter; otherwise it calls
 * startTranslateFromUri with a MediaStoreProvider row. It then waits on the same condition as
 * Phone.shoot. Finally it prints the status, the language pair, any toast, and each recognised
 * block with its box and translation.
 */
package com.photo.translation

import com.cylerex.TranslationController
import com.cylerex.translation.activity.CameraActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import android.view.View
import java.io.File

/**
 * The host app, run by the README's start command: -Dscene=PICTURE photographs the picture with the
 * camera screen; -Dscreenshot=PICTURE translates it as a new screenshot. Prints what the screen holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "es-rES") // a phone set to Spanish: the translation's target
class StartExample {
    @Test
    fun run() {
        // Only screenshot chooses the branch below; scene goes to Phone.start either way, for the
        // camera to photograph.
        val screenshot = System.getProperty("screenshot")?.let(::File)
        Phone.start(System.getProperty("scene")?.let(::File))
        TranslationController.initialize("server-key", "server-secret")
        val activity = if (screenshot == null) {
            Phone.openCamera().get().also {
                // This only clicks, unlike Phone.shoot; the shared wait after the branch covers
                // both paths.
                Phone.fragment(it).requireView().findViewById<View>(R.id.shutter_button).performClick()
            }
        } else {
            val application = RuntimeEnvironment.getApplication()
            val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
            TranslationController.startTranslateFromUri(application, screenshot.path, media.add(screenshot))
            Robolectric.buildActivity(CameraActivity::class.java, shadowOf(application).nextStartedActivity).setup().get()
        }
        val fragment = Phone.fragment(activity)
        Phone.waitFor { fragment.currentStatus >= 400 || ShadowToast.getLatestToast() != null }
        println("status: " + fragment.currentStatus + " (" + fragment.sourceLiveData.value + " to " + fragment.targetLiveData.value + ")")
        ShadowToast.getTextOfLatestToast()?.let { println("message: $it") }
        // With no translator, as after a failure message, nothing more is printed.
        val translator = fragment.imgTranslate ?: return
        translator.visionText?.textBlocks?.forEach {
            println("block " + it.boundingBox + ": " + it.text)
            println("  drawn over it: " + translator.translateText(it.text)?.translation)
        }
    }
}
