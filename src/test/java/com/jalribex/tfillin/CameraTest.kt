/*
 * Tests the camera path on Robolectric with native graphics. It covers the permission request and
 * its answer, the moves between the permission and camera screens, the preview's transform matrix,
 * and face-eye points reaching the overlay. Frames go in through CameraX.seePicture, which hands a
 * bitmap to each started analysis; waitFor then pumps the main looper until the screen or overlay
 * changes. Crash-log counts show when a frame's detection was handled without a result.
 */
package com.jalribex.tfillin

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraX
import androidx.camera.core.PreviewConfig
import com.crashlytics.android.core.CrashlyticsCore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    /**
     * The screen shown is the container's current fragment, since every move between screens is a
     * replace transaction.
     */
    private val ActivityController<TfillinActivity>.screen get() = get().supportFragmentManager.findFragmentById(R.id.container)
    private val ActivityController<TfillinActivity>.overlay get() = get().findViewById<GraphicOverlay>(R.id.overlay)

    private fun launchWithCamera(): ActivityController<TfillinActivity> {
        // Granted before launch, so MainFragment goes straight to the camera screen; the commit
        // still has to run, hence the waitFor.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return launchApp().also { app -> waitFor { app.screen is CameraFragment } }
    }

    /** A frame of [width]x[height]: plain white, or with a face-like oval at (50, 50, 150, 250). */
    private fun picture(width: Int = 200, height: Int = 300, face: Boolean = true) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            // The oval's box is 100 wide and 200 high starting at (50, 50), which the eye
            // positions below are measured against.
            if (face) Canvas(this).drawOval(50f, 50f, 150f, 250f, Paint().apply { color = Color.rgb(200, 150, 120) })
        }

    /**
     * Counts every line logged under the crash-log tag, so each handled failure raises it by one.
     */
    private fun crashLogs() = ShadowLog.getLogsForTag(CrashlyticsCore.TAG).size

    /**
     * getTransform(null) returns a new copy of the view's matrix, and mapPoints overwrites the
     * array in place with the mapped point.
     */
    private fun TextureView.mapped(x: Float, y: Float) = floatArrayOf(x, y).also { getTransform(null).mapPoints(it) }

    private fun answerPermission(result: Int): ActivityController<TfillinActivity> {
        val app = launchApp()
        assertTrue(app.screen is PermissionsFragment)
        // Robolectric records the request instead of showing a dialog; the shadow holds the code
        // and permissions the fragment asked with.
        val request = shadowOf(app.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Granting in the shadow first makes the real permission check agree with the answer
        // delivered next.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app.get()).grantPermissions(Manifest.permission.CAMERA)
        // The answer goes to the activity, which passes it on to the fragment that made the
        // request.
        app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        return app
    }

    @Test
    fun permissionScreenAsksAndMovesOnOnceGranted() {
        val app = answerPermission(PackageManager.PERMISSION_GRANTED)
        waitFor { app.screen is CameraFragment }
    }

    @Test
    fun permissionScreenStaysWhenDenied() {
        val app = answerPermission(PackageManager.PERMISSION_DENIED)
        // There is nothing to wait for; a single looper pass lets any pending commit run before
        // checking that the screen stayed.
        waitFor { true }
        assertTrue(app.screen is PermissionsFragment)
    }

    @Test
    fun cameraGoesBackWhenPermissionRemoved() {
        val app = launchWithCamera()
        shadowOf(app.get()).denyPermissions(Manifest.permission.CAMERA)
        // The revocation is only noticed on the pause and resume cycle.
        app.pause().resume()
        waitFor { app.screen is PermissionsFragment }
        assertTrue(logged("camera_permission_removed"))
    }

    @Test
    fun cameraScreenShowsPreviewInLineWithLayout() {
        val app = launchWithCamera()
        val viewFinder = app.get().findViewById<TextureView>(R.id.view_finder)
        // A surface plus a non-identity matrix shows that the preview output arrived and its
        // transform was applied.
        waitFor { viewFinder.surfaceTexture != null && !viewFinder.getTransform(null).isIdentity }
        // The view finder must stay the frame's first child, so views added after it draw above
        // it.
        assertSame(viewFinder, (viewFinder.parent as FrameLayout).getChildAt(0))
    }

    @Test
    fun faceEyesGoToOverlayAndFollowDisplayRotation() {
        val app = launchWithCamera()
        val overlay = app.overlay
        CameraX.seePicture(picture())
        waitFor { overlay.leftEyeTop != null }
        // At rotation 0 the preview width is the picture's own width of 200.
        assertEquals(200f, overlay.previewWidth)
        // Left eye centred at 70% of the face box's width and 40% of its height, 20 by 20.
        assertEquals(120f, overlay.leftEyeTop!!.x, 1f)
        // The centre y is 50 + 0.4 × 200 = 130, so the eye's top sits 10 above it (120) and its
        // bottom 10 below (140).
        assertEquals(120f, overlay.leftEyeTop!!.y, 1f)
        assertEquals(110f, overlay.leftEyeStart!!.x, 1f)
        assertEquals(130f, overlay.leftEyeEnd!!.x, 1f)
        assertEquals(140f, overlay.leftEyeBottom!!.y, 1f)
        // The right eye sits at 30% of the box's width: 50 + 0.3 × 100 = 80.
        assertEquals(80f, overlay.rightEyeTop!!.x, 1f)
        assertEquals(0f, overlay.eulerZ, 1f)

        // A turned display turns the frames handed to the analyzer.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        // One looper pass lets the display change reach the camera screen before the next frame.
        waitFor { true }
        CameraX.seePicture(picture())
        // The width turning into the picture's height, 300, shows the frame was treated as turned
        // by 90 degrees.
        waitFor { overlay.previewWidth == 300f }
    }

    @Test
    fun plainFrameFindsNoFaceAndFailedDetectionKeepsPoints() {
        val overlay = launchWithCamera().overlay
        CameraX.seePicture(picture(face = false))
        CameraX.seePicture(picture(8, 8))
        // Waiting for two crash-log entries, one per frame, confirms that both the faceless and
        // the tiny frame were handled before the overlay is checked.
        waitFor { crashLogs() == 2 }
        assertNull(overlay.leftEyeTop)

        CameraX.seePicture(picture())
        waitFor { overlay.rightEyeBottom != null }
        val points = listOf(overlay.leftEyeTop, overlay.rightEyeBottom)
        CameraX.seePicture(picture(8, 8))
        waitFor { crashLogs() == 4 }
        // A failed detection must leave the last points found untouched, so the overlay keeps
        // drawing them.
        assertEquals(points, listOf(overlay.leftEyeTop, overlay.rightEyeBottom))
    }

    @Test
    fun previewTransformFillsViewAndCounterRotates() {
        // A bare activity and view test PreviewTransformer apart from the app's screens.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val viewFinder = TextureView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(viewFinder) })
        waitFor { viewFinder.display != null }
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        assertEquals(90, PreviewTransformer.getDisplayRotation(viewFinder.display))
        // With no display there is no rotation to report, so the result is null.
        assertNull(PreviewTransformer.getDisplayRotation(null))

        val preview = PreviewTransformer.createPreview(PreviewConfig.Builder().build(), viewFinder)
        // No buffer yet, then a buffer but no new layout: nothing is applied.
        viewFinder.layout(0, 0, 960, 540)
        CameraX.bindToLifecycle(activity, preview)
        assertTrue(viewFinder.getTransform(null).isIdentity)

        // Landscape 1920x1080 with a 640x480 buffer, display at 90 degrees.
        viewFinder.layout(0, 0, 1920, 1080)
        // 1260 is 540 + 720, the view's vertical centre plus half of 1440 (1920 × 480 / 640), so
        // the 4:3 frame fills the width and spills past the 1080 height.
        assertArrayEquals(floatArrayOf(0f, 1260f), viewFinder.mapped(0f, 0f), 0.5f)

        // Laid out again at the same size: nothing changed, so the matrix is left alone.
        viewFinder.setTransform(Matrix())
        viewFinder.requestLayout()
        // EXACTLY specs keep the size at 1920x1080, so this layout pass sees no change in size.
        viewFinder.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        viewFinder.layout(0, 0, 1920, 1080)
        assertTrue(viewFinder.getTransform(null).isIdentity)

        // Portrait 1080x1920 at display rotation 0: width scaled by 1440 / 1080, no turn.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0)
        viewFinder.layout(0, 0, 1080, 1920)
        // 1440 is 1920 × 480 / 640, the 4:3 frame stood upright to fill the full height; scaling
        // 1080 to 1440 about the centre 540 moves x = 0 to 540 − 720 = −180.
        assertArrayEquals(floatArrayOf(-180f, 0f), viewFinder.mapped(0f, 0f), 0.5f)
    }
}
