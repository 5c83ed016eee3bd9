/*
 * Exports chosen scan pages as a hand-built PDF, a single JPEG or a ZIP of JPEGs in the cache's
 * exports folder, and renders preview bitmaps of those artifacts. Each page is first checked with
 * store.verifyOriginal, then rendered by ImageOps at the requested edge and compressed at quality
 * 93 when edge is at least 2000, else 85. The PDF path writes through a byte-counting stream so
 * the cross-reference table can list object offsets, and it reopens the finished file with
 * PdfRenderer before returning. On any failure the partial target is deleted and the error
 * rethrown.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.math.min

object Exporter {
    fun pdf(store: ScanStore, doc: ScanDoc, selected: List<ScanPage>, edge: Int): ExportArtifact {
        require(selected.isNotEmpty())
        val dir = File(store.context.cacheDir, "exports").apply { mkdirs() }
        val target = File(dir, "${uid()}.pdf")
        val jpeg = File(dir, "${uid()}.jpg")
        try {
            FileOutputStream(target).use { output ->
                val out = Counter(output)
                // Slot 0 stands for the free object 0, so offsets[id] is the byte position of
                // object id; obj therefore demands ids in strict ascending order.
                val offsets = mutableListOf(0L)
                fun obj(id: Int, body: String) {
                    check(id == offsets.size)
                    offsets += out.count
                    out.text("$id 0 obj\n$body\nendobj\n")
                }
                // Header plus a line of high bytes; text encodes ISO-8859-1, so each character is
                // exactly one byte and the counter matches file positions.
                out.text("%PDF-1.4\n%âãÏÓ\n")
                obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
                // Each page takes three consecutive ids (page, image, content); page index i
                // starts at 3 + 3i, so the second page uses 6, 7 and 8.
                obj(2, "<< /Type /Pages /Count ${selected.size} /Kids [${selected.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
                selected.forEachIndexed { i, page ->
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    store.verifyOriginal(page)
                    val src = ImageOps.render(store.file(page), page, edge)
                    val sw = src.width; val sh = src.height
                    // One temporary JPEG is overwritten per page; its file length supplies the
                    // image stream's /Length.
                    FileOutputStream(jpeg).use { check(src.compress(Bitmap.CompressFormat.JPEG, if (edge >= 2000) 93 else 85, it)) }
                    src.recycle()
                    // Width is 842 points for landscape and 595 for portrait, with height
                    // following the image ratio; a 3000x2000 image gives 842 by 561.333.
                    val pw = if (sw > sh) 842.0 else 595.0; val ph = pw * sh / sw
                    val base = 3 + i * 3
                    obj(base, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${num(pw)} ${num(ph)}] /Resources << /XObject << /Im0 ${base + 1} 0 R >> >> /Contents ${base + 2} 0 R >>")
                    // The image object is written by hand because its body is binary, but its
                    // offset is recorded the same way as obj does.
                    offsets += out.count
                    out.text("${base + 1} 0 obj\n<< /Type /XObject /Subtype /Image /Width $sw /Height $sh /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.length()} >>\nstream\n")
                    FileInputStream(jpeg).use { input -> copyChecked(input, out) }
                    out.text("\nendstream\nendobj\n")
                    // The cm matrix stretches the image's unit square to cover the whole MediaBox.
                    val drawing = "q ${num(pw)} 0 0 ${num(ph)} 0 0 cm /Im0 Do Q\n".toByteArray()
                    obj(base + 2, "<< /Length ${drawing.size} >>\nstream\n${String(drawing)}endstream")
                }
                val xref = out.count
                out.text("xref\n0 ${offsets.size}\n0000000000 65535 f \n")
                // Each entry is exactly 20 bytes: a zero-padded ten-digit offset, generation
                // 00000, n, space and newline.
                offsets.drop(1).forEach { out.text(String.format(Locale.US, "%010d 00000 n \n", it)) }
                out.text("trailer\n<< /Size ${offsets.size} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
                out.flush()
                // Synced to disk so the reopen below reads the complete bytes.
                output.fd.sync()
            }
            // Reopen the written file with the platform renderer to validate it.
            PdfRenderer(ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY)).use { parser ->
                require(parser.pageCount == selected.size)
                // A failed require throws, which the catch turns into deleting the target.
                parser.openPage(0).use { require(it.width > 0) }
            }
            return ExportArtifact(target, "application/pdf", selected.size, doc.title)
        } catch (e: Throwable) { target.delete(); throw e } finally { jpeg.delete() }
    }

    /**
     * Counts every byte passed through; write(ByteArray) reaches the three-argument overload, so
     * text adds its length once.
     */
    private class Counter(output: OutputStream) : FilterOutputStream(output) {
        var count = 0L
        override fun write(value: Int) { out.write(value); count++ }
        override fun write(buffer: ByteArray, offset: Int, length: Int) { out.write(buffer, offset, length); count += length }
        fun text(value: String) = write(value.toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is.
     */
    private fun num(value: Double) = String.format(Locale.US, "%.3f", value)

    fun jpeg(store: ScanStore, doc: ScanDoc, selected: List<ScanPage>, edge: Int): ExportArtifact {
        require(selected.isNotEmpty())
        val target = File(File(store.context.cacheDir, "exports").apply { mkdirs() }, "${uid()}.${if (selected.size == 1) "jpg" else "zip"}")
        try {
            FileOutputStream(target).use { output ->
                val zip = if (selected.size > 1) ZipOutputStream(output) else null
                selected.forEachIndexed { index, page ->
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    // Entry names page-1.jpg upward are what preview looks up with index + 1.
                    zip?.putNextEntry(ZipEntry("page-${index + 1}.jpg"))
                    store.verifyOriginal(page)
                    val source = ImageOps.render(store.file(page), page, edge)
                    try { check(source.compress(Bitmap.CompressFormat.JPEG, if (edge >= 2000) 93 else 85, zip ?: output)) } finally { source.recycle() }
                    zip?.closeEntry()
                }
                // finish writes the ZIP directory without closing output, which use closes
                // afterwards.
                zip?.finish(); zip?.flush(); output.fd.sync()
            }
            return ExportArtifact(target, if (selected.size == 1) "image/jpeg" else "application/zip", selected.size, doc.title)
        } catch (error: Throwable) { target.delete(); throw error }
    }

    @Throws(IOException::class)
    fun preview(artifact: ExportArtifact, index: Int = 0): Bitmap = when (artifact.mime) {
        "image/jpeg" -> ImageOps.decode(artifact.file, 1_800)
        "application/zip" -> ZipFile(artifact.file).use { zip ->
            val entry = zip.getEntry("page-${index + 1}.jpg") ?: error("Missing page")
            val temp = File(artifact.file.parentFile, "preview-${uid()}.jpg")
            // The entry is copied to a temporary file because ImageOps.decode reads from a file,
            // and it is deleted even if decoding fails.
            try { zip.getInputStream(entry).use { input -> FileOutputStream(temp).use(input::copyTo) }; ImageOps.decode(temp, 1_800) } finally { temp.delete() }
        }
        else -> PdfRenderer(ParcelFileDescriptor.open(artifact.file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            renderer.openPage(index.coerceIn(0, renderer.pageCount - 1)).use { page ->
                val scale = min(1800f / page.width, 1800f / page.height)
                val bitmap = Bitmap.createBitmap((page.width * scale).toInt().coerceAtLeast(1), (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                // Filled white first so areas the page does not paint stay white rather than
                // transparent.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }
    }
}
