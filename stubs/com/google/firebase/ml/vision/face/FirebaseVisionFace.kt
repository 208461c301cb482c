/*
 * Stand-in for Firebase ML Kit face detection, which is not served here. It computes from the
 * frame: the face is the box of pixels that differ from the frame's top-left corner colour, its
 * roll the tilt of those pixels' main axis from upright; each eye contour is 16 points at fixed
 * proportions of that box. A plain frame has no face.
 */
package com.google.firebase.ml.vision.face

import android.graphics.Bitmap
import android.graphics.RectF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Frames smaller than this on either side can't be searched. */
private const val MIN_FRAME_SIZE = 32

class FirebaseVisionFaceDetectorOptions private constructor() {
    class Builder {
        /**
         * These setters ignore their argument, so every detector behaves alike, whereas ML Kit
         * uses them to pick contours, speed and minimum face size.
         */
        fun setContourMode(mode: Int) = this
        fun setPerformanceMode(mode: Int) = this
        fun setMinFaceSize(proportion: Float) = this
        fun build() = FirebaseVisionFaceDetectorOptions()
    }

    companion object {
        const val ALL_CONTOURS = 2
        const val ACCURATE = 2
    }
}

class FirebaseVisionFaceContour(val points: List<FirebaseVisionPoint>) {
    companion object {
        const val LEFT_EYE = 1
        const val RIGHT_EYE = 2
    }
}

class FirebaseVisionFace(private val contours: Map<Int, FirebaseVisionFaceContour>, val headEulerAngleZ: Float) {
    fun getContour(type: Int) = contours[type] ?: FirebaseVisionFaceContour(emptyList())
}

class FirebaseVisionFaceDetector internal constructor() {
    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionFace>> {
        val frame = image.bitmap
        if (frame.width < MIN_FRAME_SIZE || frame.height < MIN_FRAME_SIZE) {
            return Tasks.forException(IllegalArgumentException("Frames must be at least $MIN_FRAME_SIZE pixels on each side"))
        }
        // Returns an already completed task holding at most one face, found by colour, where ML
        // Kit runs a model and completes later.
        return Tasks.forResult(listOfNotNull(findFace(frame)))
    }

    private fun findFace(frame: Bitmap): FirebaseVisionFace? {
        val width = frame.width
        val pixels = IntArray(width * frame.height).also { frame.getPixels(it, 0, width, 0, 0, width, frame.height) }
        val box = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -1f, -1f)
        var n = 0.0
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        pixels.forEachIndexed { i, pixel ->
            if (pixel != pixels[0]) {
                val x = (i % width).toFloat()
                val y = (i / width).toFloat()
                box.union(x, y)
                box.union(x + 1, y + 1)
                n++; sx += x; sy += y; sxx += x * x; syy += y * y; sxy += x * y
            }
        }
        if (n == 0.0) return null

        // The main axis of the pixels, from their second moments, measured from upright.
        val mx = sx / n
        val my = sy / n
        val roll = Math.toDegrees(0.5 * atan2(2 * (sxy / n - mx * my), (syy / n - my * my) - (sxx / n - mx * mx)))
        val eyes = mapOf(FirebaseVisionFaceContour.LEFT_EYE to eye(box, 0.7f), FirebaseVisionFaceContour.RIGHT_EYE to eye(box, 0.3f))
        return FirebaseVisionFace(eyes, roll.toFloat())
    }

    /** 16 points on an eye centred at [across] of the box's width: 0 its end, 4 its start, 8 its top, 12 its bottom. */
    private fun eye(box: RectF, across: Float): FirebaseVisionFaceContour {
        val cx = box.left + box.width() * across
        val cy = box.top + box.height() * 0.4f
        val anchors = floatArrayOf(0f, 180f, 90f, 270f, 360f)
        return FirebaseVisionFaceContour((0 until 16).map { i ->
            val degrees = anchors[i / 4] + (anchors[i / 4 + 1] - anchors[i / 4]) * (i % 4) / 4
            val radians = Math.toRadians(degrees.toDouble())
            FirebaseVisionPoint(cx + box.width() * 0.1f * cos(radians).toFloat(), cy - box.height() * 0.05f * sin(radians).toFloat())
        })
    }
}
