// Stand-in for ML Kit's text recogniser (com.google.mlkit:text-recognition), which is native Android
// code that can't run under Robolectric. Recognition is handed on to Debian's tesseract-ocr (its
// TSV output gives each line's words and box); the Task comes from play-services-tasks and its
// listeners run on the main thread, as ML Kit's do.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "text-recognition").apply { isDaemon = true } }

    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> {
            val source = TaskCompletionSource<Text>()
            worker.execute {
                try {
                    source.setResult(recognize(image.bitmap))
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            return source.task
        }
    }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr_", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "--psm", "6", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed with exit code ${process.exitValue()}")
            // level 4 rows are lines (with their box), level 5 rows their words
            val boxes = linkedMapOf<List<String>, Rect>()
            val words = mutableMapOf<List<String>, MutableList<String>>()
            for (row in tsv.drop(1).map { it.split("\t") }.filter { it.size >= 12 }) {
                val key = row.subList(2, 5)
                val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
                when (row[0]) {
                    "4" -> boxes[key] = Rect(left, top, left + width, top + height)
                    "5" -> if (row[11].isNotBlank()) words.getOrPut(key) { mutableListOf() }.add(row[11])
                }
            }
            val lines = boxes.filterKeys { it in words }.map { (key, box) -> key[0] to Text.Line(words.getValue(key).joinToString(" "), box) }
            return Text(lines.groupBy({ it.first }, { it.second }).values.map { Text.TextBlock(it) })
        } finally {
            png.delete()
        }
    }
}
