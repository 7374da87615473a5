// Stand-in for Firebase ML Vision's text recognition (not served here): runs Debian's tesseract on
// the picture off the main thread and reads its TSV output into blocks.
package com.google.firebase.ml.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.io.File
import java.util.concurrent.Executors

class FirebaseVisionText(val textBlocks: List<TextBlock>) {
    val text: String get() = textBlocks.joinToString("\n") { it.text }

    /** A block of text: its lines joined, its box, and its corners from the top left, clockwise. */
    class TextBlock(val text: String, val boundingBox: Rect?) {
        val cornerPoints: Array<Point>?
            get() = boundingBox?.let {
                arrayOf(Point(it.left, it.top), Point(it.right, it.top), Point(it.right, it.bottom), Point(it.left, it.bottom))
            }
    }
}

class FirebaseVisionTextRecognizer {
    private val executor = Executors.newSingleThreadExecutor()

    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> =
        Tasks.call(executor) { recognize(image.bitmap) }

    private fun recognize(bitmap: Bitmap): FirebaseVisionText {
        val png = File.createTempFile("vision", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv").redirectErrorStream(false).start()
            val tsv = process.inputStream.bufferedReader().readLines()
            val error = process.errorStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed: $error")
            return FirebaseVisionText(parse(tsv))
        } finally {
            png.delete()
        }
    }

    /** Columns: level page block par line word left top width height conf text. */
    private fun parse(tsv: List<String>): List<FirebaseVisionText.TextBlock> {
        val boxes = LinkedHashMap<Int, Rect>()
        val lines = LinkedHashMap<Int, LinkedHashMap<String, MutableList<String>>>()
        for (row in tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 }) {
            val block = row[2].toInt()
            val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
            when (row[0]) {
                "2" -> boxes[block] = Rect(left, top, left + width, top + height)
                "5" -> if (row[11].isNotBlank()) {
                    lines.getOrPut(block) { LinkedHashMap() }.getOrPut(row[3] + ":" + row[4]) { mutableListOf() }.add(row[11])
                }
            }
        }
        return lines.map { (block, words) ->
            FirebaseVisionText.TextBlock(words.values.joinToString(" ") { it.joinToString(" ") }, boxes[block])
        }
    }
}
