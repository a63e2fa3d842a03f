// Stand-in for ML Kit's InputImage (com.google.mlkit:text-recognition), whose recogniser is native
// Android code that can't run under Robolectric: only the members the app calls, holding the
// picture as an upright Bitmap for the tesseract-backed TextRecognizer beside it.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.media.Image

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(upright(bitmap, rotationDegrees))

        /** A camera frame (YUV_420_888): its luminance plane becomes a grey picture. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val pixels = IntArray(image.width * image.height) { i ->
                val y = buffer.get((i / image.width) * plane.rowStride + (i % image.width) * plane.pixelStride).toInt() and 0xFF
                Color.rgb(y, y, y)
            }
            val grey = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
            return InputImage(upright(grey, rotationDegrees))
        }

        private fun upright(bitmap: Bitmap, degrees: Int): Bitmap =
            if (degrees % 360 == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
    }
}
