/*
 * Holds one OCR reading: raw text, optional number, formatted text, metadata.
 */
package com.example.util

data class OcrResult(
    val rawText: String,
    val extractedNumber: Double?,
    val formattedReading: String,
    val confidenceScore: Float = 0.9f,
    val notes: String? = null,
    val meterType: String? = null
)
