/*
 * Stand-in for the CameraX 1.0 alpha camera (androidx.camera.core), a device that can't be had
 * here. Use cases bound to a lifecycle run while it is started: each Preview is handed an output
 * on the main thread, and each ImageAnalysis is handed, on its callback handler, each picture that
 * seePicture gives the camera, as one RGBA android.media.Image. Its one sensor faces front and is
 * upright in the display's natural orientation, so outputs are turned by the target rotation.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

object CameraX {
    enum class LensFacing { FRONT, BACK }

    private val started = CopyOnWriteArrayList<UseCase>()

    @JvmStatic
    fun bindToLifecycle(owner: LifecycleOwner, vararg useCases: UseCase) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) useCases.forEach { started += it; it.onStart() }
            if (event == Lifecycle.Event.ON_STOP) started.removeAll(useCases)
        })
    }

    /** The camera sees [picture]: each started analysis is handed it as one frame. */
    @JvmStatic
    fun seePicture(picture: Bitmap) {
        started.filterIsInstance<ImageAnalysis>().forEach { it.analyze(picture) }
    }
}

abstract class UseCase(rotation: Int) {
    /** The display rotation, a Surface.ROTATION_ value, that the output is meant for. */
    var rotation = rotation
        private set

    fun setTargetRotation(rotation: Int) {
        this.rotation = rotation
    }

    internal open fun onStart() = Unit
}

class Preview(config: PreviewConfig) : UseCase(config.targetRotation) {
    class PreviewOutput(val surfaceTexture: SurfaceTexture, val textureSize: Size, val rotationDegrees: Int)

    fun interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    private var listener: OnPreviewOutputUpdateListener? = null

    fun setOnPreviewOutputUpdateListener(listener: OnPreviewOutputUpdateListener) {
        this.listener = listener
    }

    override fun onStart() {
        listener?.onUpdated(PreviewOutput(SurfaceTexture(0), Size(640, 480), rotation * 90))
    }
}

class PreviewConfig private constructor(val targetRotation: Int) {
    class Builder {
        private var targetRotation = Surface.ROTATION_0

        /**
         * setLensFacing ignores its argument in this stub; in CameraX it selects which camera the
         * use case binds to.
         */
        fun setLensFacing(lensFacing: CameraX.LensFacing) = this
        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }
        fun build() = PreviewConfig(targetRotation)
    }
}

class ImageAnalysis(private val config: ImageAnalysisConfig) : UseCase(config.targetRotation) {
    enum class ImageReaderMode { ACQUIRE_LATEST_IMAGE, ACQUIRE_NEXT_IMAGE }

    interface Analyzer {
        fun analyze(image: ImageProxy?, rotationDegrees: Int)
    }

    var analyzer: Analyzer? = null

    internal fun analyze(picture: Bitmap) {
        val frame = ImageProxy(RgbaImage(picture.copy(Bitmap.Config.ARGB_8888, false)))
        (config.callbackHandler ?: Handler(Looper.getMainLooper())).post { analyzer?.analyze(frame, rotation * 90) }
    }
}

class ImageAnalysisConfig private constructor(val callbackHandler: Handler?, val targetRotation: Int) {
    class Builder {
        private var callbackHandler: Handler? = null
        private var targetRotation = Surface.ROTATION_0

        fun setLensFacing(lensFacing: CameraX.LensFacing) = this
        fun setCallbackHandler(handler: Handler) = apply { callbackHandler = handler }
        /**
         * setImageReaderMode is ignored here, and each picture passed to seePicture is posted to
         * the analyzer; in CameraX the mode decides whether only the latest image is kept when
         * frames back up.
         */
        fun setImageReaderMode(mode: ImageAnalysis.ImageReaderMode) = this
        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }
        fun build() = ImageAnalysisConfig(callbackHandler, targetRotation)
    }
}

class ImageProxy(val image: Image?)

/** One frame: a single plane of RGBA bytes. */
private class RgbaImage(private val picture: Bitmap) : Image() {
    private val pixels = ByteBuffer.allocate(picture.byteCount).also { picture.copyPixelsToBuffer(it) }
    private val timestamp = System.nanoTime()

    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = picture.width
    override fun getHeight() = picture.height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun close() = Unit
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = picture.rowBytes
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = pixels.duplicate().apply { rewind() }
    })
}
