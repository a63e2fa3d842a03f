/*
 * Checks the image helpers with native graphics: saving a bitmap into the cache as JPEG, loading a
 * photo upright by its EXIF orientation, and cropping a centre band and rotating it.
 */
package com.example

import android.graphics.Bitmap
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.example.util.BitmapUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J13: the image helpers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapUtilsTest {
    private val app get() = AppTestSupport.app

    @Test
    fun savesJpegIntoCache() {
        val file = BitmapUtils.saveBitmapToCache(app, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "ocr_meter_")!!
        assertEquals(app.cacheDir, file.parentFile)
        assertTrue(file.name.startsWith("ocr_meter_") && file.name.endsWith(".jpg"))
        // Masking with 0xFF turns the signed bytes into 0..255, so they compare with the JPEG
        // start marker FF D8.
        val head = file.readBytes().take(2).map { it.toInt() and 0xFF }
        assertEquals(listOf(0xFF, 0xD8), head)
    }

    @Test
    fun loadsPhotoUprightByExifOrientation() {
        val file = File(app.cacheDir, "photo.jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // ROTATE_90 on a 40x20 picture means it has to load 20 wide and 40 high.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()

        val bitmap = BitmapUtils.loadBitmapFromUri(app, Uri.fromFile(file))!!
        assertEquals(20 to 40, bitmap.width to bitmap.height)
    }

    @Test
    fun cropsCentreAndRotates() {
        val source = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)
        val crop = BitmapUtils.cropCenterRegion(source)
        // From 1000x800 the crop is 800x240: 80% of the width and 30% of the height.
        assertEquals(800 to 240, crop.width to crop.height)
        val rotated = BitmapUtils.rotateBitmap(crop, 90f)
        assertEquals(240 to 800, rotated.width to rotated.height)
        // A turn of 0 degrees returns the very same object.
        assertTrue(BitmapUtils.rotateBitmap(crop, 0f) === crop)
    }
}
