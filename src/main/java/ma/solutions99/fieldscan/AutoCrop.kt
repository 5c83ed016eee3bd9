/*
 * Estimates a page outline from a small decode of an image. It converts pixels to luminance and
 * splits dark from light with Otsu's method. It then takes the light pixels furthest toward each
 * of the four corners. The corners are checked with ScanStore.validateRecipe before they are
 * returned.
 */
package ma.solutions99.fieldscan

import android.graphics.Color
import java.io.File

/** Finds a light page on a darker ground and returns its four corners. */
object AutoCrop {
    /**
     * Corners are normalized x,y pairs, clockwise from top left, or null when no page stands out
     * (a flat image, or a light area that is too small, too large or not a valid crop).
     */
    fun detect(file: File): List<Float>? {
        // Working at 256 px keeps the pixel loops small. The corners come out as fractions, so the
        // decode scale does not change them.
        val bitmap = ImageOps.decode(file, 256)
        val w = bitmap.width; val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        bitmap.recycle()
        // Integer luma with weights of 299, 587 and 114 per thousand, giving values from 0 to 255.
        val luminance = IntArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000 }
        // Otsu's threshold: the split of the histogram with the largest between-class variance.
        val histogram = IntArray(256).also { hist -> luminance.forEach { hist[it]++ } }
        val total = luminance.size.toDouble(); val sum = (0..255).sumOf { it.toDouble() * histogram[it] }
        var best = -1.0; var threshold = 0; var below = 0.0; var belowSum = 0.0
        for (t in 0..254) {
            below += histogram[t]; belowSum += t.toDouble() * histogram[t]
            // Splits that leave one side empty are skipped, which also avoids dividing by zero.
            if (below == 0.0 || below == total) continue
            val dark = belowSum / below; val light = (sum - belowSum) / (total - below)
            val variance = below * (total - below) * (light - dark) * (light - dark)
            // A split counts only when the two class means differ by at least 40 levels. If none
            // does, best stays at -1 and detect returns null.
            if (variance > best && light - dark >= 40) { best = variance; threshold = t }
        }
        if (best < 0) return null
        // Extreme points of the light area: top left has the least x+y, top right the most x-y,
        // bottom right the most x+y, bottom left the most y-x.
        val extremes = IntArray(4) { -1 }; var count = 0
        fun score(i: Int, corner: Int): Int { val x = i % w; val y = i / w; return when (corner) { 0 -> -(x + y); 1 -> x - y; 2 -> x + y; else -> y - x } }
        for (i in luminance.indices) if (luminance[i] > threshold) {
            count++
            for (corner in 0..3) if (extremes[corner] < 0 || score(i, corner) > score(extremes[corner], corner)) extremes[corner] = i
        }
        // For example, a 256×192 decode has 49 152 pixels, so the light area must hold between 4
        // 916 and 46 694 of them.
        if (count < total * 0.1 || count > total * 0.95) return null
        // Adding 0.5 puts each corner at the centre of its pixel. For example, x 0 in a width of
        // 256 gives 0.5/256, about 0.002.
        val corners = extremes.flatMap { listOf((it % w + 0.5f) / w, (it / w + 0.5f) / h) }
        // The corners are validated on a throwaway page, and any exception there makes detect
        // return null.
        return corners.takeIf { runCatching { ScanStore.validateRecipe(ScanPage("", "", "", 0, corners = it)) }.isSuccess }
    }
}
