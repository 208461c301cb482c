/*
 * Shows a front-camera preview and runs face detection on analysed frames, passing eye contour
 * points and head tilt to the GraphicOverlay for drawing. Once the view exists, onViewCreated
 * posts a CameraX bind of the lazily built preview and analysis use cases to the view lifecycle,
 * and that is when those lazies first read the view. Analysis callbacks run on the handler
 * thread's looper, and the overlay is written from there and redrawn through postInvalidate.
 * Between onResume and onPause a display listener keeps both use cases' target rotation in step
 * with the screen. onResume also returns to the permission screen when the camera permission is
 * gone.
 */
package com.jalribex.tfillin

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions

class CameraFragment : Fragment() {
    /**
     * Used only to record detection failures in analyze.
     */
    private val logger: CrashlyticsCore = CrashlyticsCore.getInstance()

    private val displayManager by lazy {
        requireContext()
            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Needs the fragment view at first access, which happens when the posted bind builds the use
     * cases.
     */
    private val textureView: TextureView by lazy {
        requireView().findViewById<TextureView>(R.id.view_finder)
    }

    private val overlay: GraphicOverlay by lazy {
        requireView().findViewById<GraphicOverlay>(R.id.overlay)
    }

    /**
     * Started on construction and quit in onDestroy; its looper runs the analyzer callbacks.
     */
    private val handlerThread = HandlerThread("Tfillin").apply { start() }

    private val preview: Preview by lazy {
        // The overlay first gets the full display size in pixels here; analyze later replaces it
        // with each frame's bitmap size.
        val metrics = DisplayMetrics().also { viewDisplay.getRealMetrics(it) }
        PreviewTransformer.createPreview(
            PreviewConfig.Builder().apply {
                setLensFacing(CameraX.LensFacing.FRONT)
                setTargetRotation(viewDisplay.rotation)
            }.build(),
            textureView
        ).apply {
            overlay.previewWidth = metrics.widthPixels.toFloat()
            overlay.previewHeight = metrics.heightPixels.toFloat()
            overlay.postInvalidate()
        }
    }

    private val imageAnalyzer: ImageAnalysis by lazy {
        ImageAnalysis(
            ImageAnalysisConfig.Builder().apply {
                setLensFacing(CameraX.LensFacing.FRONT)
                setCallbackHandler(Handler(handlerThread.looper))
                setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
                setTargetRotation(textureView.display.rotation)
            }.build()
        ).apply {
            // The qualifier is needed because inside apply a bare analyzer names the ImageAnalysis
            // property. The lazy runs after construction, so the property declared below is
            // already set.
            analyzer = this@CameraFragment.analyzer
        }
    }

    // Keeps the target rotation of the use cases in line with the display
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            view?.let {
                // Only changes to the display showing the view finder update rotation. Nothing
                // happens when view is null.
                if (displayId == viewDisplay.displayId) {
                    preview.setTargetRotation(it.display.rotation)
                    imageAnalyzer.setTargetRotation(it.display.rotation)
                }
            }
        }

        // Additions and removals need no action.
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
    }

    // Detects a face in each frame and passes its eye contours to the overlay
    private val analyzer = object : ImageAnalysis.Analyzer {

        // ALL_CONTOURS is what makes getContour return the eye points read in analyze.
        private val options = FirebaseVisionFaceDetectorOptions.Builder()
            .setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS)
            .setPerformanceMode(FirebaseVisionFaceDetectorOptions.ACCURATE)
            .setMinFaceSize(1f)
            .build()

        private val detector = FirebaseVision.getInstance().getVisionFaceDetector(options)

        // Maps CameraX degrees to the Firebase rotation constants, for example 90 to ROTATION_90.
        // The call sits before the try block below, so this exception is not caught there.
        private fun Int.toRotationIndex(): Int {
            return when (this) {
                0 -> FirebaseVisionImageMetadata.ROTATION_0
                90 -> FirebaseVisionImageMetadata.ROTATION_90
                180 -> FirebaseVisionImageMetadata.ROTATION_180
                270 -> FirebaseVisionImageMetadata.ROTATION_270
                else -> throw Exception("Rotation must be 0, 90, 180, or 270.")
            }
        }

        override fun analyze(imageProxy: ImageProxy?, rotationDegrees: Int) {
            // A null proxy or a proxy without an image skips the frame.
            val image = imageProxy?.image ?: return
            val firebaseImage = FirebaseVisionImage.fromMediaImage(
                image,
                rotationDegrees.toRotationIndex()
            )

            // The overlay size follows this frame's bitmap before detection runs.
            overlay.previewWidth = firebaseImage.bitmap.width.toFloat()
            overlay.previewHeight = firebaseImage.bitmap.height.toFloat()
            overlay.postInvalidate()

            try {
                // Tasks.await blocks the handler thread until detection ends, so frames are
                // handled one at a time and the latest-image mode drops those that arrive
                // meanwhile. Only the first face is used; with no face the overlay keeps its
                // previous eye values.
                Tasks.await(detector.detectInImage(firebaseImage))
                    ?.firstOrNull()
                    ?.let { face ->
                        val left = face.getContour(FirebaseVisionFaceContour.LEFT_EYE)
                        val right = face.getContour(FirebaseVisionFaceContour.RIGHT_EYE)

                        // Each eye takes fixed contour indices 8, 4, 0 and 12; getOrNull and
                        // firstOrNull give null when the contour has too few points, so an empty
                        // contour clears all four values.
                        overlay.leftEyeTop = left.points.getOrNull(8)
                        overlay.leftEyeStart = left.points.getOrNull(4)
                        overlay.leftEyeEnd = left.points.firstOrNull()
                        overlay.leftEyeBottom = left.points.getOrNull(12)
                        
                        overlay.rightEyeTop = right.points.getOrNull(8)
                        overlay.rightEyeStart = right.points.getOrNull(4)
                        overlay.rightEyeEnd = right.points.firstOrNull()
                        overlay.rightEyeBottom = right.points.getOrNull(12)

                        // Head rotation in the image plane, in degrees.
                        overlay.eulerZ = face.headEulerAngleZ
                        overlay.postInvalidate()
                    }
            } catch (throwable: Throwable) {
                logger.log("There was an error running detectInImage")
                logger.logException(throwable)
            }
        }
    }

    /**
     * Read on each access, so it follows whichever display the texture view is on.
     */
    private val viewDisplay
        get() = textureView.display

    override fun onDestroy() {
        super.onDestroy()
        // The analyzer is unbound with the view, so its thread can stop with the fragment.
        handlerThread.quitSafely()
    }

    override fun onPause() {
        super.onPause()
        // Registered in onResume() and unregistered here, so rotation updates only happen between
        // the two calls.
        displayManager.unregisterDisplayListener(displayListener)
    }

    override fun onResume() {
        super.onResume()
        // If the camera permission was removed, go back to the permission screen
        if (!PermissionsFragment.hasCameraPermission(requireContext())) {
            FirebaseAnalytics.getInstance(requireContext())
                .logEvent("camera_permission_removed", null)

            // Clear the back stack
            requireFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            // The listener below is still registered after this replacement.
            val transaction = requireFragmentManager().beginTransaction()
            transaction.replace(R.id.container, PermissionsFragment())
            transaction.commit()
        }

        // A null handler makes the callbacks run on the calling thread's looper, here the main
        // thread.
        displayManager.registerDisplayListener(displayListener, null)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its handler thread and lazy values, across configuration
        // changes.
        retainInstance = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posting waits until the view is attached, so textureView.display is available when the
        // lazies run; binding to viewLifecycleOwner releases the use cases when the view is
        // destroyed.
        view.post { CameraX.bindToLifecycle(viewLifecycleOwner, preview, imageAnalyzer) }
    }
}
