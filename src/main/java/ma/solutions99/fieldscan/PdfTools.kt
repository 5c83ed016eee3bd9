/*
 * Copies picked PDFs or images into the cache "exports" folder under size limits, merges them into
 * one PDF, draws a hand-drawn signature onto a PDF page and renders page previews. input checks
 * each copy and returns a PdfInput that records the file, its page count and whether it is an
 * image. combine and sign take those inputs and write a new PDF in the same folder, then reopen it
 * with the platform renderer to confirm its page count. initialize sets up PDFBox's resource
 * loader for the PDFBox calls here. Each method that writes a file deletes that file when any step
 * throws.
 */
package ma.solutions99.fieldscan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException

object PdfTools {
    /**
     * Combined cap of 100 MiB, counting this copy plus the `used` bytes from earlier imports; the
     * 50 MiB per-file cap is checked next to it.
     */
    private const val MAX_BYTES = 100L * 1024 * 1024

    fun initialize(context: Context) {
        PDFBoxResourceLoader.init(context.applicationContext)
    }

    /**
     * `used` is the byte total of inputs already accepted; an image input always reports one page.
     */
    fun input(context: Context, stream: InputStream, name: String, used: Long): PdfInput {
        val target = File(File(context.cacheDir, "exports").apply { mkdirs() }, "tool-${uid()}.input")
        try {
            stream.use { source ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        // Checking for interrupts on each 64 KiB chunk lets a cancelled worker
                        // stop a long copy; the exception reaches the catch, which deletes the
                        // partial file.
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limits are tested before the chunk is written. Example: with used =
                        // 60 MiB, the copy fails once total passes 40 MiB, before the per-file
                        // limit applies.
                        if (total > 50L * 1024 * 1024 || total + used > MAX_BYTES) {
                            throw IllegalArgumentException("Files exceed the 50 MB per file / 100 MB total limit")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // A file shorter than five bytes leaves the rest of the header unset, so it never
            // matches the PDF marker.
            val signature = target.inputStream().use {
                val header = ByteArray(5)
                it.read(header)
                String(header, Charsets.US_ASCII)
            }
            // Anything without the "%PDF-" header is treated as an image, and ImageOps.validate
            // decides whether it is acceptable.
            val isImage = signature != "%PDF-"
            val pages = if (isImage) {
                ImageOps.validate(target)
                1
            } else PDDocument.load(target, MemoryUsageSetting.setupTempFileOnly()).use { document ->
                require(!document.isEncrypted) { "Unlock the PDF before importing it" }
                // A null AcroForm and an empty field list both pass.
                require(document.documentCatalog.acroForm?.fields.isNullOrEmpty()) {
                    "Flatten interactive form fields in your PDF editor before importing this PDF"
                }
                require(document.signatureDictionaries.isEmpty()) {
                    "This PDF already has a digital signature. Editing it would invalidate that signature."
                }
                // An out-of-range page count throws here and leaves the document unread.
                require(document.numberOfPages in 1..200) { "Choose a PDF with 1–200 pages" }
                document.numberOfPages
            }
            // The display name is cut to 120 characters.
            return PdfInput(target, name.take(120), pages, isImage)
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }

    /**
     * Each output gets a fresh uid-based name, kept apart from the ".input" copies.
     */
    private fun output(context: Context) = File(File(context.cacheDir, "exports").apply { mkdirs() }, "${uid()}.pdf")

    fun combine(context: Context, inputs: List<PdfInput>): ExportArtifact {
        require(inputs.isNotEmpty()) { "Choose 1–200 pages" }
        val pages = inputs.sumOf { it.pages }
        // The 200-page limit applies to the merged total, where each image counts as one page.
        require(pages <= 200) { "Choose 1–200 pages" }
        val target = output(context)
        try {
            PDDocument(MemoryUsageSetting.setupTempFileOnly()).use { destination ->
                inputs.forEach { input ->
                    if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                    if (input.image) {
                        val bitmap = ImageOps.decode(input.file, 2400)
                        try {
                            val width = 595f
                            // The page is 595 points wide and keeps the bitmap's aspect ratio.
                            // Example: a 1200×1600 bitmap gives a 595×793.3 page.
                            val height = width * bitmap.height / bitmap.width.toFloat()
                            val page = PDPage(PDRectangle(width, height))
                            destination.addPage(page)
                            // The bitmap is re-encoded as JPEG at quality 0.93.
                            val image = JPEGFactory.createFromImage(destination, bitmap, 0.93f)
                            PDPageContentStream(destination, page).use { it.drawImage(image, 0f, 0f, width, height) }
                        } finally {
                            // The bitmap is recycled in finally, so it is freed even if building
                            // the page fails.
                            bitmap.recycle()
                        }
                    } else PDDocument.load(input.file, MemoryUsageSetting.setupTempFileOnly()).use {
                        // The source stays open while its pages are appended, and it closes before
                        // the next input is loaded.
                        PDFMergerUtility().appendDocument(destination, it)
                    }
                }
                destination.save(target)
            }
            // Reading the saved file back with PdfRenderer checks the page count with a second
            // reader before the artifact is returned.
            verify(target, pages)
            return ExportArtifact(target, "application/pdf", pages, "Combined document")
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }

    fun sign(context: Context, input: PdfInput, ink: SignaturePlacement): ExportArtifact {
        // The placement is given as fractions of the displayed page; the 1.001 bound allows for
        // float rounding at the right and bottom edges.
        require(!input.image && ink.page in 0 until input.pages && ink.width in 0.05f..1f &&
            ink.height in 0.02f..1f && ink.x >= 0f && ink.y >= 0f &&
            ink.x + ink.width <= 1.001f && ink.y + ink.height <= 1.001f)
        require(ink.strokes.any { it.size >= 2 }) { "Draw a signature first" }
        // Stroke points are fractions inside the signature box, so each must be finite and between
        // 0 and 1.
        require(ink.strokes.flatten().all { it.x.isFinite() && it.y.isFinite() && it.x in 0f..1f && it.y in 0f..1f }) { "Draw a signature first" }
        val target = output(context)
        try {
            PDDocument.load(input.file, MemoryUsageSetting.setupTempFileOnly()).use { document ->
                require(document.signatureDictionaries.isEmpty()) { "Digitally signed PDFs cannot be edited" }
                val page = document.getPage(ink.page)
                val box = page.cropBox
                // Negative rotations are normalised, so -90 becomes 270.
                val rotation = ((page.rotation % 360) + 360) % 360
                val displayWidth = if (rotation == 90 || rotation == 270) box.height else box.width
                val displayHeight = if (rotation == 90 || rotation == 270) box.width else box.height
                // The matrix maps display coordinates, measured from the top-left corner with y
                // pointing down, into page space. For rotation 0, the point (x, 0) lands at
                // (lowerLeftX + x, top edge of the crop box).
                val transform = when (rotation) {
                    90 -> Matrix(0f, 1f, 1f, 0f, box.lowerLeftX, box.lowerLeftY)
                    180 -> Matrix(-1f, 0f, 0f, 1f, box.lowerLeftX + box.width, box.lowerLeftY)
                    270 -> Matrix(0f, -1f, -1f, 0f, box.lowerLeftX + box.width, box.lowerLeftY + box.height)
                    else -> Matrix(1f, 0f, 0f, -1f, box.lowerLeftX, box.lowerLeftY + box.height)
                }
                // The last argument resets the graphics state, so transforms left by the existing
                // page content cannot move the ink.
                PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true).use { content ->
                    content.saveGraphicsState()
                    content.transform(transform)
                    content.setStrokingColor(20, 36, 70)
                    content.setLineWidth(1.4f)
                    content.setLineCapStyle(1)
                    content.setLineJoinStyle(1)
                    ink.strokes.filter { it.size >= 2 }.forEach { stroke ->
                        stroke.forEachIndexed { index, point ->
                            val x = (ink.x + point.x * ink.width) * displayWidth
                            val y = (ink.y + point.y * ink.height) * displayHeight
                            if (index == 0) content.moveTo(x, y) else content.lineTo(x, y)
                        }
                        // Each stroke becomes its own path, so separate strokes are not joined.
                        content.stroke()
                    }
                    content.restoreGraphicsState()
                }
                document.save(target)
            }
            // Signing adds no pages, so the saved file must keep the input's page count.
            verify(target, input.pages)
            return ExportArtifact(target, "application/pdf", input.pages, "Signed document")
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }

    @Throws(IOException::class)
    fun preview(file: File, index: Int): Bitmap =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(index).use { page ->
                val scale = 1200f / maxOf(page.width, page.height)
                // The longest side is scaled to 1200 px. Example: a 612×792 page gives a 927×1200
                // bitmap.
                Bitmap.createBitmap(
                    (page.width * scale).toInt().coerceAtLeast(1),
                    (page.height * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888
                ).also {
                    // The bitmap is filled with white first, so page areas the PDF leaves
                    // unpainted show as white, not transparent.
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }

    /**
     * A page-count mismatch throws IllegalArgumentException, and the catch in the caller then
     * deletes the output.
     */
    @Throws(IOException::class)
    private fun verify(file: File, expectedPages: Int) =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { require(it.pageCount == expectedPages) { "PDF verification failed" } }
        }
}
