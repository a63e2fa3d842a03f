// Stand-in for the camera (a device that can't be had here): an ImageProxy that serves one frame
// read from an image file, as CameraX hands frames to an analyzer or to a capture callback. It
// carries no media Image, so analyzers that need one close it unread.
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.io.File

class FileImageProxy(file: File, private val rotation: Int = 0) : ImageProxy {
    private val frame: Bitmap = BitmapFactory.decodeFile(file.path) ?: error("not an image: $file")
    private var cropRect = Rect(0, 0, frame.width, frame.height)
    var closed = false
        private set

    override fun toBitmap(): Bitmap = frame
    override fun getWidth() = frame.width
    override fun getHeight() = frame.height
    override fun getFormat() = ImageFormat.JPEG
    override fun getCropRect() = cropRect
    override fun setCropRect(rect: Rect?) { cropRect = rect ?: Rect(0, 0, frame.width, frame.height) }
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
    override fun getImage(): Image? = null
    override fun close() { closed = true }

    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) { exifBuilder.setOrientationDegrees(rotation) }
    }
}
