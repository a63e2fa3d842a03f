package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every member is stateless, so one shared object serves all callers.
 */
object BitmapUtils {

    /**
     * Lưu Bitmap xuống thư mục tạm của ứng dụng và trả về File.
     */
    fun saveBitmapToCache(context: Context, bitmap: Bitmap, prefix: String = "meter_"): File? {
        // Any failure returns null instead of throwing, so callers must handle a missing file.
        return try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filename = "$prefix${timestamp}_"
            val storageDir = context.cacheDir
            // createTempFile adds a unique suffix, so two saves in the same second still get
            // different files.
            val imageFile = File.createTempFile(filename, ".jpg", storageDir)
            
            FileOutputStream(imageFile).use { out ->
                // Nén JPEG chất lượng 90%
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            imageFile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Load Bitmap từ Uri.
     * Bitmap được xoay theo Orientation Exif.
     */
    fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        return try {
            // The stream is opened twice because decodeStream consumes the first one, and
            // ExifInterface needs to read from the start.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val bitmap = input.use { BitmapFactory.decodeStream(it) } ?: return null

            // Đọc Exif metadata để xoay ảnh tự động (Auto-rotation)
            var rotationAngle = 0f
            try {
                context.contentResolver.openInputStream(uri)?.use { exifInput ->
                    val exif = ExifInterface(exifInput)
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    // Mirrored and transposed orientations fall to 0, so only pure rotations are
                    // corrected.
                    rotationAngle = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                }
            } catch (e: Exception) {
                // Bỏ qua lỗi đọc EXIF nếu không tương thích
            }
            // If reading EXIF fails, the angle stays 0 and the decoded bitmap is returned
            // unrotated.
            if (rotationAngle != 0f) rotateBitmap(bitmap, rotationAngle) else bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Crop một bitmap theo khung hình chữ nhật tỉ lệ.
     * @param source Bitmap gốc.
     * @param widthRatio Tỉ lệ chiều ngang khung cắt so với ảnh (0.0f - 1.0f). Default 0.8f.
     * @param heightRatio Tỉ lệ chiều dọc khung cắt so với ảnh (0.0f - 1.0f). Default 0.3f.
     */
    fun cropCenterRegion(
        source: Bitmap,
        widthRatio: Float = 0.8f,
        heightRatio: Float = 0.3f
    ): Bitmap {
        val originalWidth = source.width
        val originalHeight = source.height

        val cropWidth = (originalWidth * widthRatio).toInt()
        val cropHeight = (originalHeight * heightRatio).toInt()

        // With the defaults on a 1000x800 image, the crop is 800x240 starting at (100, 280).
        val startX = ((originalWidth - cropWidth) / 2).coerceAtLeast(0)
        val startY = ((originalHeight - cropHeight) / 2).coerceAtLeast(0)

        return Bitmap.createBitmap(source, startX, startY, cropWidth, cropHeight)
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        if (degrees == 0f) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // Bilinear filtering is on, and a new bitmap is returned for any angle other than 0.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
