/*
 * Stores the locale at the selected wheel position into the shared target reference. The wheel
 * items must follow the same order as the locales list, and the item text itself is ignored.
 */
package com.cylerex.camera.translate.photo

import androidx.core.os.LocaleListCompat
import com.cylerex.base.view.WheelView
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

class TargetLocaleWheelListener(
    val targetLocale: AtomicReference<Locale?>,
    val locales: LocaleListCompat
) : WheelView.OnItemSelectedListener<String> {

    override fun onItemSelected(view: WheelView?, item: String?, position: Int) {
        targetLocale.set(locales[position])
    }
}
