// Stand-in for a renderer: the platform PdfRenderer, with PdfBox-Android reading pages and sizes (see below).
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.FileInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the platform's PdfRenderer, a renderer that does not run under Robolectric: it
 * reads the page count and page sizes with PdfBox-Android (points, as the platform does; rotation
 * 90/270 swaps them), and render() draws nothing, leaving the bitmap as the caller filled it.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    internal var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        this.input = input
        // The platform reads through the descriptor and owns it until close().
        val bytes = FileInputStream(input.fileDescriptor).channel.let { ch -> ch.position(0); java.nio.channels.Channels.newInputStream(ch).readBytes() }
        try {
            PDDocument.load(bytes, "", null, null, MemoryUsageSetting.setupMainMemoryOnly()).use { doc ->
                sizes = doc.pages.map { page ->
                    val box = page.cropBox
                    val w = box.width.toInt(); val h = box.height.toInt()
                    if (((page.rotation % 360) + 360) % 360 in listOf(90, 270)) h to w else w to h
                }
            }
        } catch (e: java.io.IOException) {
            throw java.io.IOException("file not in PDF format or corrupted", e)
        }
    }

    @Implementation protected fun getPageCount(): Int = sizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Only the index is checked; the platform also throws IllegalStateException when the
        // renderer is closed or another page is still open.
        require(index in sizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation protected fun close() { input?.close(); input = null }
    @Implementation protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var index = 0
    private var width = 0
    private var height = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        val size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
        width = size.first; height = size.second
    }

    @Implementation protected fun getIndex() = index
    @Implementation protected fun getWidth() = width
    @Implementation protected fun getHeight() = height
    /**
     * Any bitmap config is accepted here; the platform throws IllegalArgumentException unless the
     * destination is ARGB_8888.
     */
    @Implementation protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}
    @Implementation protected fun close() {}
    @Implementation protected fun finalize() {}
}
