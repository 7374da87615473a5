// Stand-in for Firebase ML Vision (com.google.firebase.ml.vision, not served here): on-device text
// recognition hands on to Debian's tesseract (package tesseract-ocr) and yields one TextBlock per
// tesseract block.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer

class FirebaseVision private constructor() {
    val onDeviceTextRecognizer = FirebaseVisionTextRecognizer()

    companion object {
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance() = instance
    }
}
