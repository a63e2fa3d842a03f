package com.example.util

import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.Locale

class MeterOcrAnalyzer(
    var cropHeightRatio: Float = 0.15f,
    private val onTextRecognized: (OcrResult) -> Unit
) : ImageAnalysis.Analyzer {

    // ML Kit Latin Text recognizer client
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    @Volatile
    private var isAnalyzing = true

    fun setAnalyzing(enabled: Boolean) {
        this.isAnalyzing = enabled
    }

    @androidx.camera.core.ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        // Frames are closed straight away while analysis is off, so the camera keeps delivering
        // new frames.
        val mediaImage = imageProxy.image
        if (mediaImage == null || !isAnalyzing) {
            imageProxy.close()
            return
        }

        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        // For a 90 or 270 rotation, the buffer's width becomes the upright image's height. The
        // value is the vertical extent that line boxes are measured against.
        val uprightHeight = if (rotationDegrees == 90 || rotationDegrees == 270) {
            imageProxy.width
        } else {
            imageProxy.height
        }

        val image = InputImage.fromMediaImage(mediaImage, rotationDegrees)

        // The frame must stay open until recognition finishes, because the InputImage reads from
        // mediaImage.
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                // [1] Lọc khoảng Y-Center của từng dòng chữ để chỉ giữ lại các dòng nằm trong khung cắt
                val filteredLinesText = mutableListOf<String>()
                // With the default ratio of 0.15, lines are kept when their centre is between
                // 0.375 and 0.625 of the height. The 0.05 is extra margin on each side.
                val topBound = (0.5f - (cropHeightRatio / 2f)) - 0.05f
                val bottomBound = (0.5f + (cropHeightRatio / 2f)) + 0.05f
                
                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        val box = line.boundingBox
                        if (box != null && uprightHeight > 0) {
                            val centerY = box.centerY().toFloat()
                            val centerYRatio = centerY / uprightHeight
                            if (centerYRatio in topBound..bottomBound) {
                                filteredLinesText.add(line.text)
                            }
                        } else {
                            // Fail-safe: nếu không lấy được bounding box, vẫn giữ lại
                            filteredLinesText.add(line.text)
                        }
                    }
                }

                // If no line falls in the band, the whole recognized text is parsed instead.
                val filteredFullText = filteredLinesText.joinToString("\n").ifEmpty {
                    // Fallback thô
                    visionText.text
                }

                val result = parseWaterMeterDigits(filteredFullText)
                // Frames with no number produce no callback at all.
                if (result.extractedNumber != null) {
                    onTextRecognized(result)
                }
            }
            .addOnFailureListener {
                // Bỏ qua lỗi nhận diện của frame này
            }
            .addOnCompleteListener {
                imageProxy.close() // Quan trọng: đóng frame để nhận frame kế tiếp
            }
    }

    companion object {
        // Recognizer dùng riêng cho ảnh Bitmap tĩnh
        private val recognizerForBitmap = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        /**
         * Cắt vùng giữa của Bitmap theo tỉ lệ; trả lại ảnh gốc nếu cắt lỗi.
         */
        fun cropCenterBitmap(source: Bitmap, heightRatio: Float, widthRatio: Float = 0.9f): Bitmap {
            return try {
                val srcWidth = source.width
                val srcHeight = source.height
                // The ratios are clamped to at least 0.2 and 0.05, and the sizes to at least 1
                // pixel. A 1000x500 source with ratios 0.9 and 0.15 gives 900x75 at (50, 212).
                val cropWidth = (srcWidth * widthRatio.coerceIn(0.2f, 1.0f)).toInt().coerceIn(1, srcWidth)
                val cropHeight = (srcHeight * heightRatio.coerceIn(0.05f, 1.0f)).toInt().coerceIn(1, srcHeight)
                val startX = ((srcWidth - cropWidth) / 2).coerceIn(0, srcWidth - 1)
                val startY = ((srcHeight - cropHeight) / 2).coerceIn(0, srcHeight - 1)
                val validWidth = cropWidth.coerceAtMost(srcWidth - startX)
                val validHeight = cropHeight.coerceAtMost(srcHeight - startY)
                Bitmap.createBitmap(source, startX, startY, validWidth, validHeight)
            } catch (e: Exception) {
                // On any error the same source instance is returned, so callers cannot tell
                // whether a crop happened.
                source
            }
        }

        /**
         * Nhận diện chữ số trên ảnh Bitmap tĩnh; khi lỗi trả về kết quả rỗng.
         */
        fun processBitmap(bitmap: Bitmap, onResult: (OcrResult) -> Unit) {
            // Rotation 0 means the bitmap must already be upright.
            val image = InputImage.fromBitmap(bitmap, 0)
            recognizerForBitmap.process(image)
                .addOnSuccessListener { visionText ->
                    onResult(parseWaterMeterDigits(visionText.text))
                }
                .addOnFailureListener {
                    // A failed recognition still calls onResult, with a null number and confidence
                    // 0.
                    onResult(OcrResult("", null, "0.0", 0.0f))
                }
        }

        /**
         * Trích xuất chỉ số đồng hồ từ văn bản OCR.
         * Ưu tiên số có nhiều chữ số nhất.
         */
        fun parseWaterMeterDigits(rawText: String): OcrResult {
            if (rawText.isBlank()) return OcrResult("", null, "0.0", 0.0f)

            // [1] Duyệt từng dòng thô
            val lines = rawText.lines()
            var bestNum: Double? = null
            var bestStr = "0.0"
            var bestDigitsLength = 0

            // Số có tối đa 1 dấu phẩy / chấm: 12345, 12345.678, 12345,678.
            // Tối đa 20 chữ số phần nguyên và 6 chữ số phần thập phân.
            val pattern = Regex("\\b\\d{1,20}(?:[\\.,]\\d{1,6})?\\b")

            for (line in lines) {
                val upper = line.uppercase()
                // Tránh các dòng chứa HWID / S/N / Serial / Model / Meter ID (không phải số chỉ số tiêu thụ)
                if (upper.contains("HWID") || upper.contains("S/N") || upper.contains("SERIAL") || upper.contains("MODEL") || upper.contains("METER ID")) {
                    continue
                }

                // Gộp các chữ số bị khoảng trắng tách rời (ví dụ "1 2 3 4" -> "1234")
                val cleanedNoSpaces = line.replace(Regex("(?<=\\d)\\s+(?=\\d)"), "")

                val matches = pattern.findAll(cleanedNoSpaces)
                for (match in matches) {
                    val rawVal = match.value
                    // Bỏ dấu phẩy; nếu có nhiều dấu chấm thì chỉ giữ dấu chấm cuối
                    var normalized = rawVal.replace(",", "")
                    if (normalized.count { it == '.' } > 1) {
                        val lastDot = normalized.lastIndexOf('.')
                        normalized = normalized.substring(0, lastDot).replace(".", "") + "." + normalized.substring(lastDot + 1)
                    }
                    val parsed = normalized.toDoubleOrNull()
                    // Values below 1e18 fit in a Long for the toLong() formatting below.
                    if (parsed != null && parsed >= 0 && parsed < 1e18) {
                        // Integers without a dot keep their text, including leading zeros. "123.0"
                        // becomes "123", and "12.3456" becomes "12.346".
                        val formatted = if (!normalized.contains(".")) {
                            normalized
                        } else if (parsed % 1.0 == 0.0) {
                            parsed.toLong().toString()
                        } else {
                            String.format(Locale.US, "%.3f", parsed).trimEnd('0').trimEnd('.')
                        }

                        // Ưu tiên số có nhiều chữ số hơn kết quả hiện tại
                        val candidateDigitsLength = rawVal.count { it.isDigit() }
                        // The first match is always taken. After that, only a strictly longer
                        // digit count replaces it, so ties keep the earlier match.
                        if (bestNum == null || candidateDigitsLength > bestDigitsLength) {
                            bestNum = parsed
                            bestStr = formatted
                            bestDigitsLength = candidateDigitsLength
                        }
                    }
                }
            }

            // [2] Gộp toàn bộ chữ số trong văn bản nếu vẫn chưa có giá trị
            if (bestNum == null) {
                // This fallback joins every digit in the raw text, including lines skipped above,
                // and uses it only when there are 1 to 20 digits.
                val digitsOnly = rawText.filter { it.isDigit() }
                if (digitsOnly.length in 1..20) {
                    val parsed = digitsOnly.toDoubleOrNull()
                    if (parsed != null) {
                        bestNum = parsed
                        bestStr = digitsOnly
                    }
                }
            }

            return OcrResult(
                rawText = rawText,
                extractedNumber = bestNum,
                formattedReading = bestStr,
                confidenceScore = if (bestNum != null) 0.9f else 0.2f
            )
        }
    }
}
