/*
 * Checks the translation parts apart from the camera screen. HiTranslator is tested against the
 * test server for its cache, its result codes and its required source language. Also covered are
 * ImageTranslator's locale tags and the OverlayUtils helpers for cropping, blending and trace
 * events. Phone.start runs before each test, so the server and its URL property exist.
 */
package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import app.translation.camera.capture.geometry.AspectRatio
import app.translation.camera.capture.geometry.Size
import app.translation.overlay.AppContextHolder
import app.translation.overlay.util.OverlayUtils
import app.vision.translate.ImageTranslator
import com.cylerex.TranslationController
import com.cylerex.base.trace.ITraceEvent
import com.cylerex.camera.translate.trans.HiTranslator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextTranslationTest {
    @Before
    fun start() = Phone.start()

    /**
     * Each call sends the same English sentence for the given target; an empty key is how the
     * no-key case is made.
     */
    private fun translate(to: String, key: String = "server-key") = HiTranslator.Builder()
        .setSourceLanguage("en").setTargetLanguage(to).setText("The dog is black").setKey(key).build().execute()

    @Test
    fun secondTranslationAnswersFromTheCache() {
        val first = translate("es")
        assertEquals(1000, first.valueCode)
        assertEquals("El perro es negro", first.translation)
        assertFalse(first.isCache)

        val second = translate("es")
        // The same pair and text a second time must come from the cache, with the same code and
        // text as the first call.
        assertTrue(second.isCache)
        assertEquals(1000, second.valueCode)
        assertEquals("El perro es negro", second.translation)
    }

    @Test
    fun serverErrorsAndMissingFieldsGiveNoTranslation() {
        // The test expects code 1001 for an empty key and 1002 for the pair en to fr, each with a
        // null translation.
        val noKey = translate("es", key = "")
        assertEquals(1001, noKey.valueCode)
        assertNull(noKey.translation)
        val noPair = translate("fr")
        assertEquals(1002, noPair.valueCode)
        assertNull(noPair.translation)
        // Without a source language, build itself throws NullPointerException, before any request
        // is sent.
        assertThrows(NullPointerException::class.java) { HiTranslator.Builder().setTargetLanguage("es").setText("x").build() }
    }

    @Test
    fun imageTranslatorMapsLocaleTagsAndFallsBackToEnglish() {
        TranslationController.initialize("server-key", "server-secret")
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Full locale tags are given; the translation into Spanish shows they are reduced to the
        // language the server knows.
        val translator = ImageTranslator(RuntimeEnvironment.getApplication(), bitmap, "en-US", "es-ES", null)
        assertEquals("El perro es negro", translator.translateText("The dog is black")!!.translation)

        translator.targetLanguage = "xx-YY"
        // An unknown tag gives the English text back unchanged rather than null or an error.
        assertEquals("The dog is black", translator.translateText("The dog is black")!!.translation)
    }

    @Test
    fun cropRectKeepsTheCentreOfTheTargetRatio() {
        // The largest centred crop of the ratio is kept. 400×300 is already 4:3, so nothing is
        // cut. For 400×200 at 1:1, (400-200)/2 = 100 is cut from each side, giving Rect(100, 0,
        // 300, 200). For 200×400, 100 comes off the top and the bottom.
        assertEquals(Rect(0, 0, 400, 300), OverlayUtils.computeCropRect(Size(400, 300), AspectRatio.of(4, 3)))
        assertEquals(Rect(100, 0, 300, 200), OverlayUtils.computeCropRect(Size(400, 200), AspectRatio.of(1, 1)))
        assertEquals(Rect(0, 100, 200, 300), OverlayUtils.computeCropRect(Size(200, 400), AspectRatio.of(1, 1)))
    }

    @Test
    fun blendingLaysTheTranslationOverThePicture() {
        val picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val translation = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

        // The 2×2 blue image covers only the top left corner of the 4×4 red one, so (0,0) turns
        // blue and (3,3) stays red.
        val blended = OverlayUtils.blendBitmaps(picture, translation, 0)

        assertEquals(Color.BLUE, blended.getPixel(0, 0))
        assertEquals(Color.RED, blended.getPixel(3, 3))
    }

    @Test
    fun traceEventsReachTheHostsTracer() {
        val events = mutableListOf<String>()
        AppContextHolder.traceEvent = object : ITraceEvent {
            override fun logEvent(eventName: String, key: String?, value: String?) {
                events += "$eventName $key=$value"
            }
        }
        // Name, key and value reach the host's tracer unchanged; the list entry joins them as name
        // key=value.
        OverlayUtils.logTraceEvent("PT_lan_click_success", "source_target_language", "en&es")
        assertEquals(listOf("PT_lan_click_success source_target_language=en&es"), events)
        // Cleared so later tests in the same JVM do not log into this list.
        AppContextHolder.traceEvent = null
    }
}
