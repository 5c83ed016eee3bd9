// Stand-in for a device: the camera, handing the JPEG bytes of a file the test names to the reader (see below).
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Stand-in for the device camera under Robolectric: a rear camera with JPEG and preview sizes, a
 * preview surface that becomes available, and still captures whose JPEG bytes are those of
 * [picture], handed to the ImageReader that the capture request targets.
 */
object CameraStandIn {
    /** The JPEG file whose bytes the next still capture delivers. */
    @Volatile var picture: File? = null
    internal val readers = ConcurrentHashMap<Surface, ShadowJpegImageReader>()

    /** Registers the rear camera. */
    fun install(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        // 0x21 is the HAL's BLOB format (JPEG), 0x22 its implementation-defined one (SurfaceTexture).
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, Size(1600, 1200)).addOutputSize(0x22, Size(1440, 1080)).build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Gives every TextureView under root a surface and tells its listener, as the display would. */
    fun showPreview(root: View) {
        if (root is ViewGroup) (0 until root.childCount).forEach { showPreview(root.getChildAt(it)) }
        if (root is TextureView && !root.isAvailable) {
            val texture = SurfaceTexture(false)
            root.setSurfaceTexture(texture)
            root.surfaceTextureListener?.onSurfaceTextureAvailable(texture, root.width, root.height)
        }
    }
}

/** The camera's JPEG frames arrive here instead of from the device; its surface stands for the device buffer queue. */
@Implements(ImageReader::class)
class ShadowJpegImageReader {
    @RealObject private lateinit var reader: ImageReader
    private val queue by lazy { Surface(SurfaceTexture(false)) }
    private val frames = ConcurrentLinkedQueue<ByteArray>()
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null

    @Implementation protected fun getSurface(): Surface = queue

    @Implementation
    protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener; this.handler = handler
        if (listener != null) CameraStandIn.readers[queue] = this else CameraStandIn.readers.remove(queue)
    }

    /**
     * Gives null when no frame waits, as the platform does, but holds any number of images at
     * once, whereas the platform throws IllegalStateException past maxImages.
     */
    @Implementation protected fun acquireNextImage(): Image? = frames.poll()?.let(::JpegImage)

    @Implementation protected fun close() { CameraStandIn.readers.remove(queue) }

    fun deliver(bytes: ByteArray) {
        frames += bytes
        val target = listener ?: return
        (handler ?: Handler(Looper.getMainLooper())).post { target.onImageAvailable(reader) }
    }
}

/** A still capture hands the picture's bytes to the readers among the request's targets. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class ShadowJpegCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val bytes = CameraStandIn.picture?.readBytes()
        // With picture null, no reader gets a frame, though a real capture produces an image for
        // each output target.
        if (bytes != null) request.targets.forEach { CameraStandIn.readers[it]?.deliver(bytes) }
        return super.capture(request, callback, handler)
    }
}

/** One JPEG frame: a single plane holding the encoded bytes. */
class JpegImage(private val bytes: ByteArray) : Image() {
    override fun getFormat() = ImageFormat.JPEG
    /**
     * Width and height are always 0 here, while a platform Image reports the frame's pixel size.
     */
    override fun getWidth() = 0
    override fun getHeight() = 0
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    })
    /**
     * Closing frees nothing and the buffer stays readable, whereas a closed platform Image throws
     * IllegalStateException on access.
     */
    override fun close() = Unit
}
