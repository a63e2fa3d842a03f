package com.example

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import com.example.stubs.FileImageProxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.concurrent.Executor

/**
 * The camera's part where no camera opens: the screens' own analyzer and capture callback get
 * frames of the camera stand-in (stubs/camera/FileImageProxy.kt). Use with
 * @Config(shadows = [CameraHand.Analysis::class, CameraHand.Capture::class], instrumentedPackages = ["androidx.camera.core"]).
 */
object CameraHand {
    @Volatile
    var analyzer: ImageAnalysis.Analyzer? = null

    /** The picture the next takePicture delivers. */
    @Volatile
    var picture: File? = null

    /** Hands one frame to the analyzer the current screen set. */
    fun frame(file: File) = analyzer!!.analyze(FileImageProxy(file))

    @Implements(ImageAnalysis::class)
    class Analysis {
        @Implementation
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
            CameraHand.analyzer = analyzer
        }
    }

    @Implements(ImageCapture::class)
    class Capture {
        @Implementation
        fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
            val file = picture ?: return
            executor.execute { callback.onCaptureSuccess(FileImageProxy(file)) }
        }
    }
}
