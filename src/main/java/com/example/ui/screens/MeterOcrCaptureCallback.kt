/*
 * Handles a CameraX still capture: it converts the image to a bitmap, crops a center band sized
 * from the guide box height, and passes it to the view model. isCapturing is reset after both
 * success and error.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import com.example.ui.viewmodel.WaterMeterViewModel
import com.example.util.MeterOcrAnalyzer

class MeterOcrCaptureCallback(
    private val viewModel: WaterMeterViewModel,
    private val onOcrCompleted: () -> Unit,
    private val boxHeightDp: MutableState<Float>,
    private val isCapturing: MutableState<Boolean>
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        val bitmap: Bitmap? = imageProxyToBitmap(image)
        image.close()

        if (bitmap != null) {
            // Box height divided by 500 gives the crop ratio, clamped to 0.05–0.5: 150dp gives
            // 0.3, 20dp gives 0.05, and 300dp gives 0.5.
            val ratio = (boxHeightDp.value / 500f).coerceIn(0.05f, 0.5f)
            val croppedBitmap = MeterOcrAnalyzer.cropCenterBitmap(bitmap, ratio)
            viewModel.processCapturedImage(croppedBitmap)
            onOcrCompleted()
        }
        isCapturing.value = false
    }

    override fun onError(exception: ImageCaptureException) {
        isCapturing.value = false
        exception.printStackTrace()
    }
}
