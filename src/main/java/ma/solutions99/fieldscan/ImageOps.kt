/*
 * Turns a stored image file and its page settings into the bitmap for a scanned page. validate
 * checks the file's size and type and that a small decode works. render decodes the file through
 * decode and straightens the page from four normalised corners. It then applies the page's
 * rotation and, if set, a grey or "clean" colour mode. Each stage recycles the bitmap it replaces,
 * so one page bitmap at a time is passed down the chain.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import java.io.InterruptedIOException
import kotlin.math.hypot

/** Bounds validation and pixel transforms for scanned pages. */
object ImageOps {
    /** Checks size and type of an image file and that it decodes. */
    fun validate(file: File) {
        // Reads only the header, so a very large file can be checked for size and type without
        // allocating its pixels.
        val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, info)
        require(info.outWidth in 16..30_000 && info.outHeight in 16..30_000 && info.outWidth.toLong() * info.outHeight <= 100_000_000L) { "Unsupported image or image exceeds 100 megapixels" }
        require(info.outMimeType in listOf("image/jpeg", "image/png", "image/webp")) { "Choose a JPEG, PNG or WebP image" }
        // A 64-pixel decode shows that the full data decodes; the bitmap is freed at once.
        decode(file, 64).recycle()
    }

    /**
     * Scales the image down, never up, so its longer edge fits maxEdge and keeps its aspect ratio.
     */
    fun decode(file: File, maxEdge: Int): Bitmap = ImageDecoder.decodeBitmap(
        ImageDecoder.createSource(file),
    ) { decoder, info, _ ->
        val scale = minOf(1.0, maxEdge.toDouble() / maxOf(info.size.width, info.size.height))
        // For example, a 4000 by 3000 image with maxEdge 1600 gives scale 0.4 and a target of 1600
        // by 1200. Each side is at least 1.
        decoder.setTargetSize(
            maxOf(1, (info.size.width * scale).toInt()),
            maxOf(1, (info.size.height * scale).toInt()),
        )
        // A software, mutable bitmap keeps its pixels readable and writable by the CPU for the
        // Canvas and pixel steps below.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.isMutableRequired = true
    }

    @Throws(InterruptedIOException::class)
    fun render(file: File, page: ScanPage, maxEdge: Int = 1600, original: Boolean = false): Bitmap {
        var bitmap = decode(file, maxEdge)
        if (original) return bitmap
        // Corners hold normalised x, y pairs. Even indices are scaled by width and odd ones by
        // height, so 0.5 on a 1600-wide bitmap becomes 800.
        val p = page.corners.mapIndexed { i, v ->
            v * if (i % 2 == 0) bitmap.width else bitmap.height
        }.toFloatArray()
        // The output takes the longer of the two opposite edges, with a floor of 16 pixels. Width
        // uses edges 0 to 1 and 3 to 2, and height uses edges 0 to 3 and 1 to 2.
        val width = maxOf(16, maxOf(distance(p, 0, 1), distance(p, 3, 2)).toInt())
        val height = maxOf(16, maxOf(distance(p, 0, 3), distance(p, 1, 2)).toInt())
        var result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val matrix = Matrix()
        // Maps corners 0, 1, 2 and 3 onto the output's top-left, top-right, bottom-right and
        // bottom-left corners. A corner set that yields no matrix makes require throw "Invalid
        // crop".
        require(
            matrix.setPolyToPoly(
                p,
                0,
                floatArrayOf(0f, 0f, width.toFloat(), 0f, width.toFloat(), height.toFloat(), 0f, height.toFloat()),
                0,
                4,
            ),
        ) { "Invalid crop" }
        val canvas = Canvas(result)
        // A white fill covers any part of the output that the warped source does not reach.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        bitmap.recycle()
        bitmap = result

        if (page.rotation != 0) {
            val matrix = Matrix().apply { postRotate(page.rotation.toFloat()) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap can return its source unchanged, and recycling it then would destroy
            // the result.
            if (rotated != bitmap) bitmap.recycle()
            bitmap = rotated
        }
        if (page.mode == "gray") {
            val gray = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(gray)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val saturation = ColorMatrix().apply { setSaturation(0f) }
            paint.colorFilter = ColorMatrixColorFilter(saturation)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            bitmap.recycle()
            bitmap = gray
        }
        if (page.mode == "clean") {
            // Estimate paper brightness on a coarse grid and divide it out of every pixel.
            val size = 64
            val luminance = Bitmap.createScaledBitmap(bitmap, size, size, true)
            val pixels = IntArray(size * size)
            luminance.getPixels(pixels, 0, size, 0, 0, size, size)
            luminance.recycle()
            val background = IntArray(size * size)
            for (py in 0 until size) {
                for (px in 0 until size) {
                    val values = mutableListOf<Int>()
                    for (y in (py - 1).coerceAtLeast(0)..minOf(size - 1, py + 1)) {
                        for (x in (px - 1).coerceAtLeast(0)..minOf(size - 1, px + 1)) {
                            val c = pixels[y * size + x]
                            values += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3
                        }
                    }
                    values.sort()
                    background[py * size + px] = values[(values.lastIndex * 0.75f).toInt()].coerceAtLeast(1)
                }
            }
            val row = IntArray(bitmap.width)
            for (py in 0 until bitmap.height) {
                // Checked once per row so a cancelled job stops early with the exception declared
                // above.
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Stopped")
                bitmap.getPixels(row, 0, bitmap.width, 0, py, bitmap.width, 1)
                for (px in 0 until bitmap.width) {
                    val color = row[px]
                    // Maps pixel centres onto the grid. On a 1280-wide page, pixel 0 gives −0.475,
                    // which is clamped to 0, and pixel 1279 gives 63.475.
                    val gx = ((px + 0.5f) * size / bitmap.width - 0.5f).coerceIn(0f, size - 1f)
                    val gy = ((py + 0.5f) * size / bitmap.height - 0.5f).coerceIn(0f, size - 1f)
                    val x0 = gx.toInt()
                    val y0 = gy.toInt()
                    val x1 = minOf(size - 1, x0 + 1)
                    val y1 = minOf(size - 1, y0 + 1)
                    val tx = gx - x0
                    val ty = gy - y0
                    val top = background[y0 * size + x0] * (1 - tx) + background[y0 * size + x1] * tx
                    val bottom =
                        background[y1 * size + x0] * (1 - tx) + background[y1 * size + x1] * tx
                    // Bilinear background. The floor of 40 caps the gain at about 6.4 times, so
                    // dark areas are not blown out. A channel of 180 under a background of 200
                    // becomes 229.
                    val local = (top * (1 - ty) + bottom * ty).coerceAtLeast(40f)
                    fun channel(v: Int) = (v * 255f / local).toInt().coerceIn(0, 255)
                    row[px] = Color.rgb(
                        channel(Color.red(color)),
                        channel(Color.green(color)),
                        channel(Color.blue(color)),
                    )
                }
                bitmap.setPixels(row, 0, bitmap.width, 0, py, bitmap.width, 1)
            }
        }
        return bitmap
    }

    /**
     * a and b are corner indices, and each corner takes two floats in p.
     */
    private fun distance(p: FloatArray, a: Int, b: Int): Float {
        val ia = a * 2
        val ib = b * 2
        return hypot((p[ia] - p[ib]).toDouble(), (p[ia + 1] - p[ib + 1]).toDouble()).toFloat()
    }
}
