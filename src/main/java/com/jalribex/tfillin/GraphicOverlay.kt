/*
 * Draws outlines around both eyes, plus a line rising from each eye, over a camera preview. The
 * points come from face-landmark detection in image coordinates and are drawn mirrored
 * horizontally. Another thread writes the volatile fields and onDraw snapshots them, so the caller
 * must set the preview size and all eight points, then invalidate the view.
 */
package com.jalribex.tfillin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.google.firebase.ml.vision.common.FirebaseVisionPoint

class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * The image size that the points are measured in; while either value is 0, the scale factors
     * keep their last values (initially 1.0).
     */
    @Volatile var previewWidth = 0f
    @Volatile var previewHeight = 0f
    @Volatile var widthScaleFactor = 1.0f
    @Volatile var heightScaleFactor = 1.0f
    /**
     * Head tilt in degrees, used to slant the rising lines.
     */
    @Volatile var eulerZ = 0f
    @Volatile var leftEyeStart: FirebaseVisionPoint? = null
    @Volatile var leftEyeEnd: FirebaseVisionPoint? = null
    @Volatile var leftEyeTop: FirebaseVisionPoint? = null
    @Volatile var leftEyeBottom: FirebaseVisionPoint? = null
    @Volatile var rightEyeStart: FirebaseVisionPoint? = null
    @Volatile var rightEyeEnd: FirebaseVisionPoint? = null
    @Volatile var rightEyeTop: FirebaseVisionPoint? = null
    @Volatile var rightEyeBottom: FirebaseVisionPoint? = null

    val linePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 15.0f
    }

    val eyeCirclePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 10.0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Copy the volatile refs to local variables
        val leftTop = leftEyeTop
        // The snapshot makes the null check and the drawing use the same points, even if the
        // writer changes them in between.
        val leftStart = leftEyeStart
        val leftEnd = leftEyeEnd
        val leftBottom = leftEyeBottom

        val rightTop = rightEyeTop
        val rightStart = rightEyeStart
        val rightEnd = rightEyeEnd
        val rightBottom = rightEyeBottom

        // Calculate the scaling from the image size to the overlay size
        if (previewWidth != 0f && previewHeight != 0f) {
            // For example, a view 1080 wide with a preview 480 wide gives 2.25.
            widthScaleFactor = width / previewWidth
            heightScaleFactor = height / previewHeight
        }

        if (leftTop != null && leftStart != null && leftEnd != null && leftBottom != null &&
                rightTop != null && rightStart != null && rightEnd != null && rightBottom != null) {

            // Small head tilts are ignored
            val rotation = if (Math.abs(eulerZ) > 5.25f) eulerZ else 0f

            // x is mirrored: width 1080, x 100 and scale 2.25 give 855; y is only scaled.
            canvas.drawOval(width - leftStart.x * widthScaleFactor, heightScaleFactor * leftTop.y,
                                  width - leftEnd.x * widthScaleFactor,   heightScaleFactor * leftBottom.y, eyeCirclePaint)
            canvas.drawOval(width - rightStart.x * widthScaleFactor, heightScaleFactor * rightTop.y,
                                  width - rightEnd.x * widthScaleFactor,   heightScaleFactor * rightBottom.y, eyeCirclePaint)

            // Runs from the eye's horizontal center at its bottom edge up to 185 image pixels
            // above its top edge.
            canvas.drawLine(width-(leftStart.x+leftEnd.x)/2*widthScaleFactor, heightScaleFactor * leftBottom.y, width-(leftStart.x+leftEnd.x)/2*widthScaleFactor+rotation*12, heightScaleFactor * (leftTop.y-185), linePaint)
            canvas.drawLine(width-(rightStart.x+rightEnd.x)/2*widthScaleFactor, heightScaleFactor * rightBottom.y, width-(rightStart.x+rightEnd.x)/2*widthScaleFactor+rotation*12, heightScaleFactor * (rightTop.y-185), linePaint)
        }
    }
}
