// Stand-in for the camera (a device that can't be had here): an ImageProxy that serves one frame
// read from an image file, as CameraX hands frames to an analyzer or to a capture callback. Like
// an analysis frame it is YUV_420_888, with a media Image behind it: plane Y holds the pixels'
// luminance, planes U and V (half size each way) a neutral 128.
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
import java.nio.ByteBuffer

class FileImageProxy(file: File, private val rotation: Int = 0) : ImageProxy {
    private val frame: Bitmap = BitmapFactory.decodeFile(file.path) ?: error("not an image: $file")
    private var cropRect = Rect(0, 0, frame.width, frame.height)
    var closed = false
        private set

    override fun toBitmap(): Bitmap = frame
    override fun getWidth() = frame.width
    override fun getHeight() = frame.height
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getCropRect() = cropRect
    override fun setCropRect(rect: Rect?) { cropRect = rect ?: Rect(0, 0, frame.width, frame.height) }
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(*yuvPlanes)
    override fun getImage(): Image = image
    override fun close() { closed = true }

    private val yuvPlanes: Array<Plane> by lazy {
        val pixels = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
        val luma = ByteArray(pixels.size) { i ->
            pixels[i].let { (0.299 * (it shr 16 and 0xFF) + 0.587 * (it shr 8 and 0xFF) + 0.114 * (it and 0xFF)).toInt().toByte() }
        }
        val chromaWidth = (frame.width + 1) / 2
        val chroma = { ByteArray(chromaWidth * ((frame.height + 1) / 2)) { 128.toByte() } }
        arrayOf(Plane(luma, frame.width), Plane(chroma(), chromaWidth), Plane(chroma(), chromaWidth))
    }

    private class Plane(bytes: ByteArray, private val rowStride: Int) : Image.Plane(), ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    private val image = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = frame.width
        override fun getHeight() = frame.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = arrayOf(*yuvPlanes)
        override fun close() = this@FileImageProxy.close()
    }

    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) { exifBuilder.setOrientationDegrees(rotation) }
    }
}
