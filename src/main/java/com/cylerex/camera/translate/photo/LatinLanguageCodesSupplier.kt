package com.cylerex.camera.translate.photo

/**
 * Comma-separated codes of Latin-script languages.
 */
object LatinLanguageCodesSupplier : () -> String {
    override fun invoke(): String {
        return "ca,da,nl,en,fi,fr,de,hu,it,la,no,pl,pt,ro,es,sv,tr,sw"
    }
}
