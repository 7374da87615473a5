/*
 * Drives the camera screen's language sheet under Robolectric and checks what a confirmed target
 * language changes. Both tests pick Catalan through chooseCatalan. The first test picks it after a
 * photo has been translated into Spanish. The second picks it before any photo, when only the
 * saved choice should change.
 */
package com.photo.translation

import android.view.View
import android.widget.Button
import com.cylerex.TranslationController
import com.cylerex.base.view.WheelView
import com.cylerex.camera.translate.photo.CameraFragment
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguageChoiceTest {

    /** Opens the sheet, turns the target wheel to Catalan as the user would, and confirms. */
    private fun chooseCatalan(fragment: CameraFragment) {
        fragment.requireView().findViewById<View>(R.id.language_button).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val wheel = sheet.findViewById<WheelView>(R.id.target_wheel)
        val catalan = wheel.displayedValues.indexOf("Catalan")
        val before = wheel.value
        wheel.value = catalan
        // NumberPicker's setValue does not call the change listener, so the change a user's scroll
        // would report is sent here by hand; without it the sheet would not learn the new index.
        shadowOf(wheel).onValueChangeListener.onValueChange(wheel, before, catalan)
        sheet.findViewById<View>(R.id.confirm_button).performClick()
    }

    @Test
    fun choosingCatalanRedrawsTheShownResultAndIsSaved() {
        Phone.start(Phone.picture("text.png"))
        TranslationController.initialize("server-key", "server-secret")
        val fragment = Phone.fragment(Phone.openCamera().get())
        fragment.targetLiveData.value = "es"
        Phone.shoot(fragment)
        // Phone.shoot also returns when a toast appears, so this check tells a finished result
        // apart from a failure message.
        assertEquals(400, fragment.currentStatus)
        // Kept for an identity check: the wait below ends only when the crop view holds a
        // different drawable object, that is, the result redrawn for Catalan.
        val spanish = fragment.mCropImageView!!.drawable

        chooseCatalan(fragment)
        Phone.waitFor { fragment.mCropImageView!!.drawable !== spanish }

        assertEquals("English → Catalan", fragment.requireView().findViewById<Button>(R.id.language_button).text)
        assertEquals("ca", MMKV.defaultMMKV().decodeString("key_target_lang", null))
        val translator = fragment.imgTranslate!!
        assertEquals("ca", translator.targetLanguage)
        assertEquals("Tenim una casa petita", translator.translateText("We have a small house")!!.translation)
    }

    @Test
    fun confirmingWithNoResultOnlySavesThePairForTheNextOpening() {
        Phone.start()
        val fragment = Phone.fragment(Phone.openCamera().get())

        chooseCatalan(fragment)

        assertNull(fragment.imgTranslate)
        assertEquals(CameraFragment.STATUS_PREVIEW, fragment.currentStatus)
        // A second camera screen opened afterwards starts with the saved target, which is how the
        // pair reaches the next opening.
        assertEquals("ca", Phone.fragment(Phone.openCamera().get()).targetLiveData.value)
    }
}
