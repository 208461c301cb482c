/* Stand-in for Firebase ML Kit vision's images and points, which are not served here. */
package com.google.firebase.ml.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image

/** The frame, turned upright, as a bitmap. */
class FirebaseVisionImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** Reads a single-plane RGBA image; [rotation] is a FirebaseVisionImageMetadata value. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotation: Int): FirebaseVisionImage {
            // Only plane 0 is read, as RGBA; ML Kit also accepts YUV_420_888 frames.
            val plane = image.planes[0]
            val frame = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
            frame.copyPixelsFromBuffer(plane.buffer)
            val upright = Matrix().apply { postRotate(rotation * 90f) }
            return FirebaseVisionImage(Bitmap.createBitmap(frame, 0, 0, image.width, image.height, upright, false))
        }
    }
}

object FirebaseVisionImageMetadata {
    const val ROTATION_0 = 0
    const val ROTATION_90 = 1
    const val ROTATION_180 = 2
    const val ROTATION_270 = 3
}

class FirebaseVisionPoint(val x: Float, val y: Float)
