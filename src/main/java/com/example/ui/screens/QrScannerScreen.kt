package com.example.ui.screens

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.WaterMeterViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes QR codes in camera frames with ZXing and hands each new code on once.
 */
class QrCodeAnalyzer(private val onQrCodeScanned: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()
    @Volatile
    private var lastCode: String? = null

    override fun analyze(image: ImageProxy) {
        try {
            val bitmap = image.toBitmap()
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            val code = reader.decode(BinaryBitmap(HybridBinarizer(source))).text
            if (code != lastCode) {
                lastCode = code
                onQrCodeScanned(code)
            }
        } catch (e: Exception) {
            // No readable code in this frame
        } finally {
            reader.reset()
            image.close()
        }
    }

    // Lets the same code be handed on again
    fun reset() {
        lastCode = null
    }
}

/**
 * Scans a meter's QR code (its HWID) and opens that meter's details.
 */
@Composable
fun QrScannerScreen(
    viewModel: WaterMeterViewModel,
    onBack: () -> Unit,
    onScanSuccess: () -> Unit
) {
    val selectedDevice by viewModel.selectedDevice.collectAsState()
    val scanError by viewModel.scanErrorMessage.collectAsState()
    val analyzer = remember { QrCodeAnalyzer { viewModel.onQrCodeScanned(it) } }
    val analysis = rememberImageAnalysis(analyzer)

    LaunchedEffect(selectedDevice) {
        if (selectedDevice != null) onScanSuccess()
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenHeader("Scan Meter QR Code", onBack)
        CameraPreview(analysis, modifier = Modifier.fillMaxWidth().weight(1f))
        scanError?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("scan_error"))
            Button(
                onClick = {
                    analyzer.reset()
                    viewModel.clearScanError()
                },
                modifier = Modifier.fillMaxWidth().testTag("scan_again_button")
            ) {
                Text("Scan again")
            }
        }
    }
}
