package com.example.util

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Handles communication with the OpenAI Vision Chat Completions API using gpt-4o-mini.
 * Specifically configured for high-precision, high-resolution digital water meter counter OCR.
 */
object OpenAiOcrClient {

    private const val DEFAULT_API_KEY = "YOUR_OPENAI_API_KEY"

    /**
     * The keys named in this prompt must match the ones read with optString in step 4, or every
     * reading falls back to blank.
     */
    const val OPENAI_OCR_PROMPT = "\nYou are a specialized OCR system for digital and mechanical water meter displays.\n\nAnalyze the provided water meter image and extract only the main totalizer/counter reading.\n\nCRITICAL DISPLAY & OCR RULES:\n1. READ DIRECTION & EXACT DIGIT TRANSCRIPTION (MOST IMPORTANT):\n   - Read the main counter digits strictly from left to right.\n   - Count the exact number of digits carefully. Preserve ALL digits in long digit sequences (e.g., '98653378977658' or '65765432456754').\n   - REPEATING / ADJACENT IDENTICAL DIGITS: Pay EXTREME attention to adjacent duplicate digits (e.g. '77', '66', '88', '11', '33', '55'). Do NOT merge or skip duplicate digits into a single digit (e.g., '9776' must be transcribed as '9776', NEVER '976').\n   - NEVER drop, skip, omit, summarize, or truncate any digit anywhere in the sequence. Every single digit MUST be transcribed with 100% precision.\n\n2. DIGIT GROUPING & SEPARATORS (HANDLES ALL FORMATS):\n   - Displays may use various grouping separators (e.g., Indian lac/crore '96,58,76,596', International thousands '96,587,659' or '96,587,659.00', spaces '96 587 659', or apostrophes \"96'587'659\").\n   - Grouping separators MUST NEVER be treated as decimal points and MUST NOT be retained.\n   - For 'raw_digits', 'integer_part', and 'extracted_reading', STRIP ALL GROUPING SEPARATORS (commas, spaces, apostrophes) so the result is a continuous clean digit string (e.g., '96,58,76,596' -> '965876596', '98,653,378,977,658' -> '98653378977658').\n   - ONLY set 'decimal_part' and include a decimal point ('.') in 'extracted_reading' if there is an explicit decimal separator separating integer digits from red dial / fractional digits. Otherwise, 'decimal_part' MUST be null.\n\n3. 7-SEGMENT / LCD GHOST SEGMENTS:\n   - On 7-segment and LCD displays, unpowered segments appear as faint light-gray '8's or shadow lines in the background across all digit positions.\n   - You MUST COMPLETELY IGNORE all faint, light-gray, or unpowered background ghost segments.\n   - Extract ONLY digits formed by DARK, HIGH-CONTRAST, OPAQUE ACTIVE segments.\n\n4. DUAL-COLOR / MECHANICAL WHEELS (Black & Red digits):\n   - Black wheels/digits represent the INTEGER part of the reading.\n   - Red wheels/digits or secondary smaller dials represent the DECIMAL / FRACTIONAL part after a decimal point.\n   - If red wheels or secondary fractional digits exist (e.g. black digits '00006' and red digits '8448'), you MUST include them as 'decimal_part' (e.g., integer '6', decimal '8448' -> extracted_reading '6.8448').\n\n5. IGNORE NON-COUNTER TEXT: Ignore serial numbers, QR codes, barcodes, model numbers, brand names, dates, units (such as m\u00b3, Ltr, gal, WH), labels, and secondary header text.\n\n6. FORMATTING:\n   - 'raw_digits' MUST contain the exact literal digit string extracted from the counter without omitting any digit.\n   - Set 'integer_part' to the digits before any decimal point (do NOT trim or omit digits).\n   - Set 'decimal_part' to the digits after the decimal point. If there are no decimal digits, set 'decimal_part' to null.\n   - 'extracted_reading' should be the complete continuous reading string (e.g., '965876596', '98653378977658').\n\n7. CONFIDENCE & READABILITY: Return confidence as HIGH, MEDIUM, or LOW. Do not guess if counter is completely unreadable.\n8. Return valid JSON only. Do not include markdown formatting or explanations.\n\nRequired JSON format:\n{\n  \"extracted_reading\": \"965876596\",\n  \"raw_digits\": \"965876596\",\n  \"integer_part\": \"965876596\",\n  \"decimal_part\": null,\n  \"confidence\": \"HIGH\",\n  \"is_readable\": true,\n  \"notes\": \"\"\n}\n\nIf the main counter cannot be read clearly, return:\n{\n  \"extracted_reading\": null,\n  \"raw_digits\": null,\n  \"integer_part\": null,\n  \"decimal_part\": null,\n  \"confidence\": \"LOW\",\n  \"is_readable\": false,\n  \"notes\": \"Meter counter is unclear or not visible.\"\n}\n"

    private const val TAG = "OpenAiOcrClient"

    // Chat-completions address; a setting so that a run or a test can point it at another server
    @Volatile
    var endpointUrl = "https://api.openai.com/v1/chat/completions"

    // OkHttp Client configured with 15s connect, 20s read and 15s write timeouts
    internal val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Sends a bitmap to OpenAI gpt-4o-mini for digital meter counter reading extraction.
     * Returns the [OcrResult] on success, or null on failure.
     * Never retries on failure.
     */
    suspend fun analyzeMeterImage(bitmap: Bitmap): OcrResult? = withContext(Dispatchers.IO) {
        try {
            val apiKey = DEFAULT_API_KEY

            // 1. Convert bitmap to Base64 JPEG
            val byteArrayOutputStream = ByteArrayOutputStream()
            // The whole JPEG is held in memory and embedded in the request body as Base64.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, byteArrayOutputStream) 
            // NO_WRAP leaves out the line breaks that Base64 otherwise inserts, which would break
            // the data URL.
            val encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)

            // 2. Build request JSON
            val requestJson = JSONObject().apply {
                put("model", "gpt-4o-mini")
                put("temperature", 0)
                // A reply cut off at this limit is incomplete JSON, so the parse throws and the
                // call returns null.
                put("max_tokens", 200)
                // json_object mode asks the service for a bare JSON object, and the prompt also
                // demands JSON only.
                put("response_format", JSONObject().apply {
                    put("type", "json_object")
                })
                put("messages", org.json.JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "user")
                        put("content", org.json.JSONArray().apply {
                            // Text User Instruction Part
                            put(JSONObject().apply {
                                put("type", "text")
                                // trim() drops the newlines at both ends of the prompt constant.
                                put("text", OPENAI_OCR_PROMPT.trim())
                            })
                            // Image Payload Part with high-level resolution
                            put(JSONObject().apply {
                                put("type", "image_url")
                                put("image_url", JSONObject().apply {
                                    put("url", "data:image/jpeg;base64,$encodedImage")
                                    put("detail", "high")
                                })
                            })
                        })
                    })
                })
            }

            val requestBody = requestJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url(endpointUrl)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build()

            // This is a blocking call, which is why the body runs on Dispatchers.IO. Timeouts from
            // the client above throw and end in the catch, returning null.
            val response = okHttpClient.newCall(request).execute()
            // The body can be read only once. With no body the empty string is kept, which makes
            // the JSON parse below throw when the status is successful.
            val responseString = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                val errorMsg = "OpenAI API HTTP Error ${response.code}: $responseString"
                Log.e(TAG, errorMsg)
                // An HTTP error yields a non-null result with meterType ERROR and a null
                // extractedNumber. Missing choices, blank content and thrown exceptions yield null
                // instead.
                return@withContext OcrResult(
                    rawText = errorMsg,
                    extractedNumber = null,
                    formattedReading = "0.0",
                    confidenceScore = 0.0f,
                    notes = "HTTP Error ${response.code}",
                    meterType = "ERROR"
                )
            }

            // 3. Extract response JSON message
            val responseJson = JSONObject(responseString)
            val choices = responseJson.optJSONArray("choices")
            if (choices == null || choices.length() == 0) {
                Log.e(TAG, "No choices returned in OpenAI response.")
                return@withContext null
            }

            val firstChoice = choices.getJSONObject(0)
            val messageObj = firstChoice.optJSONObject("message")
            val contentText = messageObj?.optString("content", "")?.trim() ?: ""

            if (contentText.isBlank()) {
                Log.e(TAG, "OpenAI returned empty message content.")
                return@withContext null
            }

            Log.d(TAG, "OpenAI Raw Response Text: $contentText")

            // 4. Parse custom JSON structure returned by OpenAI
            // Remove markdown formatting quotes if any
            val cleanJsonString = contentText
                .removePrefix("```json")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()

            val parsedObj = JSONObject(cleanJsonString)
            val isReadable = parsedObj.optBoolean("is_readable", true)
            val extractedReadingRaw = parsedObj.optString("extracted_reading", "").trim()
            val rawDigits = parsedObj.optString("raw_digits", "").trim()
            val integerPart = parsedObj.optString("integer_part", "").trim()
            val decimalPart = parsedObj.optString("decimal_part", "").trim()
            val confidenceStr = parsedObj.optString("confidence", "MEDIUM")
            val notes = parsedObj.optString("notes", "")

            // 5. Combine fields into a clean numeric reading string format
            val finalReadingValue = when {
                // Fields are tried in order: extracted_reading, then raw_digits, then integer_part
                // joined with decimal_part. A JSON null comes back from optString as the text
                // "null", so that literal is treated as absent.
                extractedReadingRaw.isNotBlank() && !extractedReadingRaw.equals("null", ignoreCase = true) -> extractedReadingRaw
                rawDigits.isNotBlank() && !rawDigits.equals("null", ignoreCase = true) -> rawDigits
                integerPart.isNotBlank() && !integerPart.equals("null", ignoreCase = true) -> {
                    val intPart = integerPart.replace(",", "")
                    if (decimalPart.isNotBlank() && !decimalPart.equals("null", ignoreCase = true)) {
                        "$intPart.$decimalPart"
                    } else {
                        intPart
                    }
                }
                else -> ""
            }

            // No usable digits gives meterType UNCERTAIN with confidence 0.2 and reading "0.0", not
            // null.
            if (finalReadingValue.isBlank()) {
                Log.w(TAG, "OpenAI returned no readable digits.")
                return@withContext OcrResult(
                    rawText = cleanJsonString,
                    extractedNumber = null,
                    formattedReading = "0.0",
                    confidenceScore = 0.2f,
                    notes = notes.ifBlank { "Meter counter is unclear or not visible." },
                    meterType = "UNCERTAIN"
                )
            }

            // 6. Post-process numeric string values, handling thousands separators or decimal points correctly
            var cleanNumStr = finalReadingValue.trim().replace(" ", "").replace("'", "")

            // Handle spaces/commas:
            // If the format uses commas as thousands separators (e.g., "96,87,659" or "96,587,659.00"), we remove them.
            // Commas may also be decimal separators (e.g. "965,87" meaning 965.87 in EU systems).
            if (cleanNumStr.contains(",")) {
                // If there's a dot ".", dots are likely decimal separators, so commas are grouping separators.
                // If there's no dot, and there's exactly one comma, it might be a decimal comma,
                // but our prompt says to strip grouping separators (like 96,58,76,596 -> 965876596).
                // To be perfectly safe, let's look at how many digits follow the comma:
                // e.g. 96,587,659 -> matches pattern of thousands groupings (groups are of 3 digits).
                // If there are multiple commas, or if the group after the last comma has 3 digits, it's a thousands separator.
                val parts = cleanNumStr.split(",")
                // Two or more commas, or exactly three digits after a single comma, mean grouping:
                // "1,234" becomes "1234", while "96,58" falls through to the decimal-comma check.
                val isThousandsSeparated = parts.size > 2 || parts.last().length == 3
                
                // With a dot present, commas are always stripped whatever the grouping, so
                // "96,587,659.00" becomes "96587659.00".
                if (isThousandsSeparated && !cleanNumStr.contains(".")) {
                    // E.g. "96,587,659" or "96,58,76,596" -> strip commas
                    cleanNumStr = cleanNumStr.replace(",", "")
                } else if (!cleanNumStr.contains(".")) {
                    // It might be a decimal comma (e.g. "96,58" meaning 96.58)
                    // Let's check the number of digits after the comma:
                    val decimalDigits = parts.last().length
                    // Only one or two digits after a lone comma make it a decimal point ("96,58"
                    // becomes "96.58"); four or more are stripped ("96,5876" becomes "965876").
                    if (decimalDigits in 1..2) {
                        // Treat it as a decimal comma (commonly used in Europe)
                        cleanNumStr = cleanNumStr.replace(",", ".")
                    } else {
                        // Otherwise, default to treating it as a thousands separator
                        cleanNumStr = cleanNumStr.replace(",", "")
                    }
                } else {
                    // dot exists, so comma is thousands separator.
                    cleanNumStr = cleanNumStr.replace(",", "")
                }
            }
            
            // Handle multiple decimal points (should not happen with standard parsing, but to be safe):
            val decimalPointsCount = cleanNumStr.count { it == '.' }
            // Every dot but the last is dropped: "96.587.659" becomes "96587.659".
            if (decimalPointsCount > 1) {
                // E.g. 96.587.659 -> keep only the last dot: 96587.659
                val lastDotIndex = cleanNumStr.lastIndexOf('.')
                val intPartStr = cleanNumStr.substring(0, lastDotIndex).replace(".", "")
                val fracPartStr = cleanNumStr.substring(lastDotIndex + 1)
                cleanNumStr = "$intPartStr.$fracPartStr"
            }

            val numericVal = cleanNumStr.toDoubleOrNull()

            // 7. Determine confidence score based on the confidence label
            val confidenceScore = when (confidenceStr.uppercase()) {
                "HIGH" -> 0.95f
                "MEDIUM" -> 0.80f
                "LOW" -> 0.50f
                else -> 0.70f
            }

            val finalReadingString = if (numericVal != null) {
                // Check if it's a whole number and has no decimal places
                if (numericVal % 1.0 == 0.0 && !cleanNumStr.contains(".")) {
                    // Output as a full integer if there's no decimal point
                    if (cleanNumStr.all { it.isDigit() }) {
                        // Pure digits - just use the string directly to preserve leading zeros
                        cleanNumStr
                    } else {
                        // Reached for parseable strings without a dot that hold non-digits, such
                        // as "+12", which becomes "12". Locale.US keeps ASCII digits and the minus
                        // sign.
                        String.format(Locale.US, "%.0f", numericVal)
                    }
                } else {
                    cleanNumStr
                }
            } else {
                // When the cleaned text does not parse, the text from before the separator cleanup
                // is reported, and extractedNumber falls back to 0.0.
                finalReadingValue
            }

            // Only this path sets meterType DIGITAL. Its extractedNumber is never null, unlike the
            // ERROR and UNCERTAIN results.
            OcrResult(
                rawText = cleanJsonString,
                extractedNumber = numericVal ?: 0.0,
                formattedReading = finalReadingString,
                confidenceScore = confidenceScore,
                notes = notes,
                meterType = "DIGITAL"
            )
        } catch (e: Exception) {
            // JSON parse failures, I/O errors and timeouts all end here as null, so callers cannot
            // tell them apart.
            Log.e(TAG, "Exception during OpenAI OCR execution", e)
            null
        }
    }

}
