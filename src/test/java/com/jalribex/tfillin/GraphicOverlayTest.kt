/*
 * Checks GraphicOverlay's drawing without a screen. A Canvas subclass records the ovals and lines
 * it is asked to draw, and one fixed overlay supplies two eyes on a 1000x2000 view over a 500x1000
 * preview. The tests trace how points are scaled and mirrored, how the lines tilt with eulerZ, and
 * what is drawn when the preview size or a point is missing.
 */
package com.jalribex.tfillin

import android.graphics.Canvas
import android.graphics.Paint
import com.google.firebase.ml.vision.common.FirebaseVisionPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GraphicOverlayTest {
    /**
     * Only ovals and lines are recorded, each as its four coordinates in call order.
     */
    private class RecordingCanvas : Canvas() {
        val ovals = mutableListOf<List<Float>>()
        val lines = mutableListOf<List<Float>>()

        override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            ovals += listOf(left, top, right, bottom)
        }

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            lines += listOf(startX, startY, stopX, stopY)
        }
    }

    /** A 1000x2000 overlay over a 500x1000 image, eyes 50 wide and 20 high, 200 apart. */
    private fun overlay(eulerZ: Float = 0f) = GraphicOverlay(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).apply {
        layout(0, 0, 1000, 2000)
        previewWidth = 500f
        previewHeight = 1000f
        this.eulerZ = eulerZ
        leftEyeStart = FirebaseVisionPoint(100f, 200f)
        leftEyeEnd = FirebaseVisionPoint(150f, 200f)
        leftEyeTop = FirebaseVisionPoint(125f, 190f)
        leftEyeBottom = FirebaseVisionPoint(125f, 210f)
        rightEyeStart = FirebaseVisionPoint(300f, 200f)
        rightEyeEnd = FirebaseVisionPoint(350f, 200f)
        rightEyeTop = FirebaseVisionPoint(325f, 190f)
        rightEyeBottom = FirebaseVisionPoint(325f, 210f)
    }

    /**
     * View.draw reaches onDraw, so the canvas ends up holding everything the overlay draws.
     */
    private fun GraphicOverlay.drawn() = RecordingCanvas().also { draw(it) }

    @Test
    fun drawsScaledMirroredEyesAndLines() {
        val canvas = overlay().drawn()
        // The scale is 1000 / 500 = 2 and x is mirrored: left eye start 100 → 200 → 1000 − 200 =
        // 800, end 150 → 700; top 190 → 380 and bottom 210 → 420.
        assertEquals(listOf(listOf(800f, 380f, 700f, 420f), listOf(400f, 380f, 300f, 420f)), canvas.ovals)
        // Each line is vertical through the mirrored eye centre (125 → 250 → 750) and runs from
        // the eye's bottom at 420 up to y = 10.
        assertEquals(listOf(listOf(750f, 420f, 750f, 10f), listOf(350f, 420f, 350f, 10f)), canvas.lines)
    }

    @Test
    fun linesTiltOnlyPastThreshold() {
        // At 5.25 the top end stays at 750, while 6 moves it by +72 and −6 by −72, so the cutoff
        // lies between 5.25 and 6 and the direction follows the sign.
        assertEquals(750f, overlay(5.25f).drawn().lines[0][2])
        assertEquals(822f, overlay(6f).drawn().lines[0][2])
        assertEquals(678f, overlay(-6f).drawn().lines[0][2])
    }

    @Test
    fun keepsScaleUntilPreviewSizeKnown() {
        val canvas = overlay().apply { previewWidth = 0f }.drawn()
        // With previewWidth 0 the scale stays at its starting 1: x 100 mirrors to 1000 − 100 =
        // 900, 150 to 850, and y stays at 190.
        assertEquals(listOf(900f, 190f, 850f, 210f), canvas.ovals[0])
    }

    @Test
    fun drawsNothingWhileAPointIsMissing() {
        val canvas = overlay().apply { rightEyeBottom = null }.drawn()
        // A single missing point suppresses every oval and line, for both eyes.
        assertEquals(0, canvas.ovals.size + canvas.lines.size)
    }
}
