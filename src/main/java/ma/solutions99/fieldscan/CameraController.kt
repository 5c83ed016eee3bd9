/*
 * Drives the rear camera through Camera2. open() picks the rear lens and the capture and preview
 * sizes, builds a JPEG ImageReader, and opens the device on a private handler thread. Once the
 * device opens, preview() builds a session over the TextureView surface and the reader surface and
 * starts a repeating autofocus preview, then calls ready. capture() sends one still request, and
 * its JPEG bytes reach a one-shot callback through the reader listener. close() releases
 * everything and bumps generation so a late onOpened closes its camera; shutdown() also quits the
 * thread, and failures reach error as text.
 */
package ma.solutions99.fieldscan

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import kotlin.math.abs

class CameraController(
    val context: Context,
    val view: TextureView,
    val ready: () -> Unit,
    val error: (String) -> Unit,
) {
    /**
     * Camera callbacks, session callbacks and the reader listener all run on this thread's looper,
     * so ready, error and capture callbacks are invoked off the UI thread; the thread is quit only
     * in shutdown.
     */
    private val thread = HandlerThread("FieldScanCamera").also { it.start() }
    private val handler = Handler(thread.looper)
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var surface: Surface? = null
    /**
     * One-shot receiver for the next JPEG; it is cleared when taken, on capture failure and on
     * close, so an image that arrives with nothing pending is dropped.
     */
    private var result: ((ByteArray) -> Unit)? = null
    /**
     * Sensor orientation in degrees, read in open and used by transform and capture; it stays 90
     * until then.
     */
    private var sensor = 90
    private var previewSize = Size(1280, 720)
    @Volatile private var active = false
    /**
     * Set while openCamera is pending so a second open call does nothing until onOpened,
     * onDisconnected or onError clears it.
     */
    @Volatile private var opening = false
    // Bumped on every open and close so callbacks from an outdated open request are discarded.
    @Volatile private var generation = 0

    @SuppressLint("MissingPermission")
    fun open() {
        // Returns without reporting anything, so a call made before the TextureView surface is
        // available has no effect and is not retried from here.
        if (opening || device != null || !view.isAvailable) return
        active = true
        opening = true
        // Compared in onOpened; any close() or newer open in between makes this value stale.
        val openGeneration = ++generation
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            opening = false
            error("Camera permission required")
            return
        }
        try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The first ID reporting a back-facing lens is used; if none exists, the throw lands
            // in the catch below and is reported as camera unavailable.
            val camera = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: throw IllegalStateException("No rear camera available")
            val values = manager.getCameraCharacteristics(camera)
            sensor = values.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val sizes = values.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // Sorted by pixel count, largest first; the largest size with both sides at most 4000
            // is taken, else the smallest, so 4608x3456 is skipped for 4000x3000.
            val jpegSizes = sizes.getOutputSizes(ImageFormat.JPEG)
                .sortedByDescending { it.width.toLong() * it.height }
            val capture = jpegSizes
                .firstOrNull { it.width <= 4000 && it.height <= 4000 }
                ?: jpegSizes.last()
            val textureSizes = sizes.getOutputSizes(SurfaceTexture::class.java)
                .filter { it.width <= 1920 && it.height <= 1080 }
            // Among texture sizes within 1920x1080, the one whose aspect is closest to the
            // capture's wins: 4000x3000 (1.333) picks 1440x1080 over 1920x1080 (1.778), and
            // 1280x720 is the fallback when none fit.
            previewSize = textureSizes.minByOrNull { size ->
                abs(size.width.toFloat() / size.height - capture.width.toFloat() / capture.height)
            } ?: Size(1280, 720)
            reader = ImageReader.newInstance(capture.width, capture.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ imageReader ->
                    val image = runCatching { imageReader.acquireNextImage() }.getOrNull()
                    if (image != null) {
                        try {
                            val buffer = image.planes[0].buffer
                            val bytes = ByteArray(buffer.remaining())
                            buffer.get(bytes)
                            // Taking and clearing result before invoking it makes each capture
                            // callback fire at most once.
                            val callback = result
                            result = null
                            callback?.invoke(bytes)
                        } finally {
                            // Returns the image to the reader; without it the two-image limit
                            // would be reached after two photos.
                            image.close()
                        }
                    }
                }, handler)
            }
            manager.openCamera(camera, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    opening = false
                    // A close() or newer open during the request leaves this camera unwanted, so
                    // it is closed and never stored.
                    if (!active || openGeneration != generation) {
                        camera.close()
                        return
                    }
                    device = camera
                    preview()
                }
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // With device null, capture reports not ready and open may run again.
                    device = null
                    opening = false
                    error("Camera disconnected")
                }
                override fun onError(camera: CameraDevice, code: Int) {
                    camera.close()
                    device = null
                    opening = false
                    error("Camera unavailable ($code). Return and retry.")
                }
            }, handler)
        } catch (_: Exception) {
            opening = false
            error("Camera unavailable. Return and retry.")
        }
    }

    private fun preview() {
        val camera = device ?: return
        val texture = view.surfaceTexture ?: return
        // The texture receives frames at previewSize, which transform relies on for its scaling.
        texture.setDefaultBufferSize(previewSize.width, previewSize.height)
        val previewSurface = Surface(texture)
        surface = previewSurface
        val outputReader = reader ?: return
        try {
            camera.createCaptureSession(
                listOf(previewSurface, outputReader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(value: CameraCaptureSession) {
                        // If close() or a later open replaced the device while configuring, this
                        // session is discarded.
                        if (device != camera) {
                            value.close()
                            return
                        }
                        session = value
                        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        request.addTarget(previewSurface)
                        request.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                        )
                        // Only the preview surface is targeted; the reader surface is in the
                        // session solely for stills from capture.
                        value.setRepeatingRequest(request.build(), null, handler)
                        // Posted because transform changes the view, while this callback runs on
                        // the camera thread.
                        view.post { transform() }
                        ready()
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        error("Camera preview failed. Return and retry.")
                    }
                },
                handler,
            )
        } catch (_: Exception) {
            error("Camera preview unavailable")
        }
    }

    fun transform() {
        val rotation = view.display?.rotation ?: 0
        val degrees = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // The SurfaceTexture already turns the buffers by the sensor orientation, upright for the
        // natural orientation, so only the display rotation is undone: 270 at ROTATION_90.
        val displayRotation = (360 - degrees) % 360
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        if (width <= 0f || height <= 0f) return
        // Turned by a sensor at 90 or 270, the upright buffer has the preview's sides swapped.
        val upright = if (sensor == 90 || sensor == 270) Size(previewSize.height, previewSize.width) else previewSize
        val matrix = Matrix()
        // Scaling by buffer over view size undoes the TextureView's stretch, then rotation and a
        // uniform fit follow; a 1080x2160 view, sensor 90 and preview 1440x1080 give upright
        // 1080x1440, scales 1 and 0.667, then scale min(1, 1.5) = 1, showing 1080x1440 centred.
        val xScale = upright.width / width
        val yScale = upright.height / height
        matrix.setScale(xScale, yScale, width / 2f, height / 2f)
        matrix.postRotate(displayRotation.toFloat(), width / 2f, height / 2f)
        val rotatedWidth = if (displayRotation == 90 || displayRotation == 270) upright.height else upright.width
        val rotatedHeight = if (displayRotation == 90 || displayRotation == 270) upright.width else upright.height
        // Taking the minimum fits the whole frame inside the view, leaving bars instead of
        // cropping.
        val scale = minOf(width / rotatedWidth, height / rotatedHeight)
        matrix.postScale(scale, scale, width / 2f, height / 2f)
        view.setTransform(matrix)
    }

    fun capture(callback: (ByteArray) -> Unit) {
        val camera = device
        val liveSession = session
        val outputReader = reader
        if (camera == null || liveSession == null || outputReader == null) {
            error("Camera not ready")
            return
        }
        // Stored before the request is sent so a fast image finds it; a second capture before the
        // first image replaces the earlier callback.
        result = callback
        try {
            // With sensor 90, ROTATION_0 tags 90 degrees and ROTATION_90 tags 0.
            val deviceRotation = view.display?.rotation ?: 0
            val deviceDegrees = when (deviceRotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            request.addTarget(outputReader.surface)
            request.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            )
            // Sensor orientation minus display rotation, so the JPEG is tagged upright for the
            // current display rotation.
            request.set(CaptureRequest.JPEG_ORIENTATION, (sensor - deviceDegrees + 360) % 360)
            // The JPEG quality key takes a Byte, hence the conversion.
            request.set(CaptureRequest.JPEG_QUALITY, 95.toByte())
            liveSession.capture(
                request.build(),
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureFailed(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        failure: CaptureFailure,
                    ) {
                        // The pending callback is dropped, so the caller hears only through error;
                        // nothing retries.
                        result = null
                        error("Photo failed. Return and retry.")
                    }
                },
                handler,
            )
        } catch (_: Exception) {
            result = null
            error("Could not capture photo")
        }
    }

    fun shutdown() {
        close()
        // quitSafely stops the looper after already-due messages, so later camera callbacks posted
        // to it are not delivered.
        thread.quitSafely()
    }

    /**
     * Session closes before device, then reader and preview surface; the generation bump makes a
     * pending onOpened close its camera, clearing result means a pending capture never calls back,
     * and open() can run again afterwards.
     */
    fun close() {
        active = false
        generation++
        opening = false
        session?.close()
        session = null
        device?.close()
        device = null
        reader?.close()
        reader = null
        surface?.release()
        surface = null
        result = null
    }
}
