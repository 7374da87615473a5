/*
 * Checks two screenshot paths. In the first, a given screenshot is translated in the camera
 * activity. In the second, a new screenshot row in MediaStoreProvider brings up the floating
 * bubble, whose tap, drag and watch switch the tests exercise. start runs before each test and
 * sets Spanish as the stored target, which is why the expected texts are Spanish.
 */
package com.photo.translation

import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.translation.overlay.util.OverlayUtils
import java.time.Duration
import app.translation.overlay.AppContextHolder
import app.translation.overlay.floating.window.FloatWindowManager
import com.cylerex.TranslationController
import com.cylerex.translation.activity.CameraActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaStoreProvider

    @Before
    fun start() {
        Phone.start()
        TranslationController.initialize("server-key", "server-secret")
        MMKV.defaultMMKV().encode("key_target_lang", "es")
        // Registered under the authority media, the one MediaStore URIs use, so the library's
        // image queries and observers reach this provider.
        media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // These static holders keep their values between tests in the same JVM, so a bubble left
        // by one test would otherwise show up in the next.
        AppContextHolder.floatWindow = null
        FloatWindowManager.windowMap = null
    }

    /**
     * True only when a window exists, is showing and its view is VISIBLE; a null window gives
     * false.
     */
    private fun bubbleShown() = AppContextHolder.floatWindow?.run { isShowing && getView().visibility == View.VISIBLE } == true

    @Test
    fun screenshotIsTranslatedAndBackCloses() {
        val screenshot = Phone.picture("text.png", "Pictures/Screenshots/Screenshot_1.png")
        // Both the file path and the row id from add are passed on; the activity this starts is
        // then built by hand from the recorded intent.
        TranslationController.startTranslateFromUri(application, screenshot.path, media.add(screenshot))
        val activity = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(application).nextStartedActivity)
            .setup().get()
        val fragment = Phone.fragment(activity)

        Phone.waitFor { fragment.currentStatus == 401 }
        assertEquals("Tenemos una casa pequeña", fragment.imgTranslate!!.translateText("We have a small house")!!.translation)

        // onKeyDown is called directly with a null event; the test expects the back key to finish
        // the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        Phone.waitFor { activity.isFinishing }
    }

    @Test
    fun newScreenshotShowsTheBubbleWhoseTapOpensItsTranslation() {
        TranslationController.enableScreenShotTranslate(true)
        val screenshot = Phone.picture("text.png", "Pictures/Screenshots/Screenshot_2.png")
        val id = media.add(screenshot)
        Phone.waitFor { bubbleShown() }
        assertTrue(AppContextHolder.floatWindow!!.getView().isAttachedToWindow)

        AppContextHolder.floatWindow!!.getView().performClick()

        val intent = shadowOf(application).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, intent.component!!.className)
        // The default of -1 cannot match an id from add, which starts at 1, so a missing extra
        // fails the check.
        assertEquals(id, intent.getLongExtra("screenshot_id", -1))
        assertFalse(bubbleShown())
        // Adding the same file again must bring the bubble back, so a tapped bubble does not stop
        // later ones.
        media.add(screenshot)
        Phone.waitFor { bubbleShown() }
    }

    @Test
    fun draggedBubbleSlidesToTheNearerSideEdge() {
        TranslationController.enableScreenShotTranslate(true)
        media.add(Phone.picture("text.png", "Pictures/Screenshots/Screenshot_4.png"))
        Phone.waitFor { bubbleShown() }
        val bubble = AppContextHolder.floatWindow!!.getView()
        val startX = (bubble.layoutParams as WindowManager.LayoutParams).x

        // dragged left and far below the screen, then let go
        val touches = listOf(
            Triple(MotionEvent.ACTION_DOWN, 300f, 0f),
            Triple(MotionEvent.ACTION_MOVE, 100f, 2000f),
            Triple(MotionEvent.ACTION_UP, 100f, 2000f)
        )
        // Every event has down time, event time and meta state 0; the move jumps 200 px left and
        // 2000 px down in one step.
        for ((action, x, y) in touches) bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // Advances the paused looper clock by one second so the slide to the edge can run to its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // A start to the right of 100 means the x of 10 checked below cannot be the untouched
        // position.
        assertTrue(startX > 100)
        val params = bubble.layoutParams as WindowManager.LayoutParams
        assertEquals(10, params.x)
        // The drag went far below the screen, yet y ends 10 px above the bottom; with a display
        // height of 800 and a bubble height of 50, y is 800 - 50 - 10 = 740.
        assertEquals(OverlayUtils.getDisplayHeight(application) - params.height - 10, params.y)
        assertTrue(bubbleShown())
    }

    @Test
    fun otherImagesOlderScreenshotsAndAStoppedWatchShowNothing() {
        // Idling after each add lets any main-thread observer react before the next step.
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        TranslationController.enableScreenShotTranslate(true)
        media.add(Phone.picture("text.png", "DCIM/Camera/IMG_1.png")).also { idle() }
        media.add(Phone.picture("text.png", "Pictures/Screenshots/Old.png"), dateTaken = 0).also { idle() }
        TranslationController.enableScreenShotTranslate(false)
        media.add(Phone.picture("text.png", "Pictures/Screenshots/Screenshot_3.png")).also { idle() }
        assertNull(AppContextHolder.floatWindow)
    }
}
