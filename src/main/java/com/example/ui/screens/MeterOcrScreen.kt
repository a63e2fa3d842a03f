package com.example.ui.screens

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.ui.viewmodel.WaterMeterViewModel
import com.example.util.BitmapUtils
import com.example.util.MeterOcrAnalyzer
import com.example.util.OcrResult

/**
 * A camera frame as an upright Bitmap; null when the frame can't be converted.
 */
fun imageProxyToBitmap(image: ImageProxy): Bitmap? = try {
    BitmapUtils.rotateBitmap(image.toBitmap(), image.imageInfo.rotationDegrees.toFloat())
} catch (e: Exception) {
    Log.e("MeterOcrScreen", "Frame could not be converted", e)
    null
}

/**
 * Reads a meter by camera: a live reading inside the on-screen box, and a capture that goes to
 * OCR and then to the confirm screen.
 */
@Composable
fun MeterOcrScreen(
    viewModel: WaterMeterViewModel,
    onBack: () -> Unit,
    onOcrSuccess: () -> Unit
) {
    val context = LocalContext.current
    val boxHeightDp = remember { mutableStateOf(100f) }
    val isCapturing = remember { mutableStateOf(false) }
    var liveResult by remember { mutableStateOf<OcrResult?>(null) }
    val analyzer = remember { MeterOcrAnalyzer { liveResult = it } }
    val imageCapture = remember { ImageCapture.Builder().build() }
    val analysis = rememberImageAnalysis(analyzer)
    // The live reading looks at the same share of the frame as the capture's crop
    analyzer.cropHeightRatio = (boxHeightDp.value / 500f).coerceIn(0.05f, 0.5f)
    LaunchedEffect(isCapturing.value) {
        analyzer.setAnalyzing(!isCapturing.value)
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenHeader("Scan Meter Reading", onBack)
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            CameraPreview(imageCapture, analysis)
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.9f)
                    .height(boxHeightDp.value.dp)
                    .border(2.dp, Color.Green)
                    .testTag("ocr_box")
            )
        }
        Text(
            "Live reading: ${liveResult?.formattedReading ?: "-"}",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("live_reading")
        )
        Text("Box height", style = MaterialTheme.typography.labelSmall)
        Slider(
            value = boxHeightDp.value,
            onValueChange = { boxHeightDp.value = it },
            valueRange = 40f..250f,
            modifier = Modifier.testTag("box_height_slider")
        )
        Button(
            onClick = {
                isCapturing.value = true
                imageCapture.takePicture(
                    ContextCompat.getMainExecutor(context),
                    MeterOcrCaptureCallback(
                        viewModel,
                        onOcrCompleted = {
                            viewModel.incrementDeviceScanCount()
                            onOcrSuccess()
                        },
                        boxHeightDp,
                        isCapturing
                    )
                )
            },
            enabled = !isCapturing.value,
            modifier = Modifier.fillMaxWidth().testTag("capture_button")
        ) {
            Text(if (isCapturing.value) "Capturing..." else "Capture")
        }
    }
}
