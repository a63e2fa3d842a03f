package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.WaterMeterViewModel

/**
 * Checks or types the reading, then submits it; afterwards the next meter or the list.
 */
@Composable
fun ConfirmReadingScreen(
    viewModel: WaterMeterViewModel,
    onBack: () -> Unit,
    onRegisterNext: () -> Unit,
    onBackToList: () -> Unit
) {
    val device by viewModel.selectedDevice.collectAsState()
    val capturedBitmap by viewModel.capturedBitmap.collectAsState()
    val isOcrProcessing by viewModel.isOcrProcessing.collectAsState()
    val ocrResult by viewModel.ocrResult.collectAsState()
    val ocrDebugLog by viewModel.ocrDebugLog.collectAsState()
    val readingText by viewModel.inputReadingText.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    var submitted by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ScreenHeader("Confirm Reading", onBack)
        capturedBitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Captured meter",
                modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp).testTag("captured_image")
            )
        }
        if (isOcrProcessing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.testTag("ocr_progress"))
                Text("  Reading the meter...")
            }
        }
        ocrResult?.let { result ->
            Text("Confidence: ${(result.confidenceScore * 100).toInt()}%", modifier = Modifier.testTag("ocr_confidence"))
            result.notes?.takeIf { it.isNotBlank() }?.let { Text("Notes: $it", style = MaterialTheme.typography.bodySmall) }
        }
        val unit = device?.unit?.let { viewModel.shownUnit(it) } ?: ""
        device?.let { Text("Meter ${it.hwid} • previous reading: ${it.lastReading} $unit") }
        OutlinedTextField(
            value = readingText,
            onValueChange = { viewModel.setManualReadingText(it) },
            modifier = Modifier.fillMaxWidth().testTag("reading_input"),
            label = { Text("Reading ($unit)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        syncMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.testTag("sync_message"))
        }
        if (!submitted) {
            Button(
                onClick = { viewModel.submitReading { ok -> submitted = ok } },
                enabled = !isOcrProcessing,
                modifier = Modifier.fillMaxWidth().testTag("submit_button")
            ) {
                Text("Submit")
            }
        } else {
            Button(onClick = onRegisterNext, modifier = Modifier.fillMaxWidth().testTag("register_next_button")) {
                Text("Register next")
            }
            OutlinedButton(onClick = onBackToList, modifier = Modifier.fillMaxWidth().testTag("back_to_list_button")) {
                Text("Back to list")
            }
        }
        if (ocrDebugLog.isNotBlank()) {
            Text(
                ocrDebugLog,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.testTag("ocr_debug_log")
            )
        }
    }
}
