package com.jalribex.tfillin

import android.content.Context
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

/** Transformer in charge of connecting a view finder view with a transformable Camera X preview */
class PreviewTransformer
    /**
     * Creates the preview for the given configuration and changes the view finder's
     * surface texture and transform depending on the current view finder state.
     */
    private constructor(config: PreviewConfig, viewFinderRef: WeakReference<TextureView>) {
        /** Current preview use case instance */
        val preview: Preview
        private var sensorRotation = 0
        // Sizes stay 0x0 until updateTransform stores a non-zero one, so zero means not known yet.
        private var bufferSize = Size(0, 0)
        private var viewSize = Size(0, 0)
        // -1 until init reads the view finder's display; the listener ignores every other display.
        private var displayId = -1
        // Null only before init, which falls back to 0 when the rotation is unrecognised.
        private var displayRotation: Int? = null

        /** Display listener to be notified after a configuration or display change. */
        private val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}

            override fun onDisplayRemoved(displayId: Int) {}

            // Propagate event to the transformer to compute the new view finder matrix
            override fun onDisplayChanged(changedDisplayId: Int) {
                // Weak reference: once the view finder is collected, display events are ignored.
                val viewFinder = viewFinderRef.get()

                if (viewFinder != null && changedDisplayId == displayId) {
                    // Passes the stored sizes, so only a rotation change can lead to a new matrix.
                    val rotation = getDisplayRotation(displayManager.getDisplay(changedDisplayId))

                    // Update view finder matrix
                    updateTransform(viewFinder, rotation, bufferSize, viewSize)
                }
            }
        }

        // Assigned in init before the listener is registered, so the listener never reads it
        // uninitialised.
        private lateinit var displayManager: DisplayManager

        init {
            // The view finder must still be referenced and attached to a window, because its
            // display is read next.
            val viewFinder = viewFinderRef.get() ?: throw IllegalArgumentException("Invalid reference to view finder used")

            // Compute initial metadata
            displayId = viewFinder.display.displayId
            displayRotation = getDisplayRotation(viewFinder.display) ?: 0

            preview = Preview(config)

            // Update view finder whenever the preview output changes
            preview.setOnPreviewOutputUpdateListener { output ->
                val viewFinder = viewFinderRef.get()

                if (viewFinder != null) {
                    // Reference a potentially new SurfaceTexture
                    (viewFinder.parent as ViewGroup).apply {
                        // Detaching and re-adding lets the view take the new texture. Index 0
                        // keeps it drawn beneath its siblings. The parent must be a ViewGroup.
                        removeView(viewFinder)
                        addView(viewFinder, 0)
                    }
                    viewFinder.surfaceTexture = output.surfaceTexture

                    // Apply relevant transformations
                    sensorRotation = output.rotationDegrees
                    val rotation = getDisplayRotation(viewFinder.display)
                    val size = output.textureSize
                    // New buffer size with the last stored view size.
                    updateTransform(viewFinder, rotation, size, viewSize)
                }
            }

            // Recompute the view finder matrix when the view finder is laid out again
            viewFinder.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    val viewFinder = view as TextureView
                    val newViewSize = Size(right - left, bottom - top)
                    val rotation = getDisplayRotation(viewFinder.display)
                    updateTransform(viewFinder, rotation, bufferSize, newViewSize)
                }
            })

            // Listen for display changes to recompute the view finder matrix
            displayManager = viewFinder.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // A null handler delivers callbacks on the calling thread's looper.
            displayManager.registerDisplayListener(displayListener, null)

            // Keep the display listener registered only while the view finder is attached
            viewFinder.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View?) {
                    displayManager.registerDisplayListener(displayListener, null)
                }

                // Remove the display listeners
                override fun onViewDetachedFromWindow(view: View?) {
                    displayManager.unregisterDisplayListener(displayListener)
                }
            })
        }

        /**
         * Internal helper to compute a new view finder transformation based on currently configured
         * parameters.
         */
        private fun updateTransform(viewFinder: TextureView?, rotation: Int?, newBufferSize: Size, newViewSize: Size) {
            if (viewFinder == null) {
                return
            }

            // Early stop when nothing has changed
            if (rotation == displayRotation && newBufferSize == bufferSize && newViewSize == viewSize) {
                return
            }

            // Update internal fields with changes
            if (rotation == null) {
                return
            }
            displayRotation = rotation
            if (newBufferSize.width == 0 || newBufferSize.height == 0) {
                return
            }
            bufferSize = newBufferSize
            if (newViewSize.width == 0 || newViewSize.height == 0) {
                return
            }
            viewSize = newViewSize

            // Compute the matrix
            val matrix = Matrix()

            val centerX = viewSize.width / 2f
            val centerY = viewSize.height / 2f
            // Counter-rotates around the view centre, e.g. display 90 gives -90.
            matrix.postRotate(-displayRotation!!.toFloat(), centerX, centerY)

            // E.g. a 640x480 buffer gives 0.75.
            val bufferRatio = bufferSize.height / bufferSize.width.toFloat()

            // Scale input buffer to either fit or fill the view finder
            var scaledWidth: Int
            var scaledHeight: Int
            // View 1080x1920 with ratio 0.75 gives scaledHeight 1920 and scaledWidth 1440.
            if (viewSize.width > viewSize.height) {
                scaledHeight = viewSize.width
                scaledWidth = (viewSize.width * bufferRatio).roundToInt()
            } else {
                scaledHeight = viewSize.height
                scaledWidth = (viewSize.height * bufferRatio).roundToInt()
            }

            // Compute the relative scale according to the view finder
            val xScale = scaledWidth / viewSize.width.toFloat()
            val yScale = scaledHeight / viewSize.height.toFloat()

            // Scale input buffer either to fill or fit view finder
            matrix.preScale(xScale, yScale, centerX, centerY)

            viewFinder.setTransform(matrix)
        }

        /** Helpers used during view finder transformations */
        companion object Factory {
            /**
             * Degrees for the display rotation; null for a null display or an unrecognised value.
             */
            fun getDisplayRotation(display: Display?): Int? {
                return when (display?.rotation) {
                    Surface.ROTATION_0 -> 0
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> null
                }
            }

            /** Creates a preview use case connected to the given view finder */
            fun createPreview(config: PreviewConfig, viewFinder: TextureView) = PreviewTransformer(config, WeakReference(viewFinder)).preview
        }
    }
