/*
 * Tests the PDF tools screen end to end. twoPagePdf() writes a two-page blank PDF with PDFBox. It
 * is used once for combining with an image and once for signing, where a drawing is refused when
 * empty and must land only on the chosen page.
 */
package ma.solutions99.fieldscan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** PDF tools: combine PDFs and images, sign a PDF. */
class PdfToolsTest : AppTest() {
    private fun twoPagePdf(): File = File(app.cacheDir, "two.pdf").also { file ->
        PDFBoxResourceLoader.init(app)
        // PDFBox resources are initialised first, then two blank pages are saved.
        PDDocument().use { document -> repeat(2) { document.addPage(PDPage()) }; document.save(file) }
    }

    /**
     * The screen scrolls, so the node is scrolled into view before it is clicked.
     */
    private fun press(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    @Test fun combiningATwoPagePdfAndAnImageGivesThreePages() {
        start()
        tapText("PDF tools"); press("Add PDFs or images")
        answer(twoPagePdf(), image("photo.jpg"))
        // The row shows the PDF's own page count, and combining it with one image gives three
        // pages.
        rule.onNodeWithText("two.pdf · 2 page(s)").assertExists()
        press("Combine into one PDF"); settle()
        PDDocument.load(model.artifact!!.file).use { assertEquals(3, it.numberOfPages) }
    }

    @Test fun signingPageTwoPutsTheStrokeThereAndNothingDrawnIsRefused() {
        start()
        tapText("PDF tools"); tapText("Sign"); press("Choose a PDF")
        answer(twoPagePdf())
        press("Place signature"); settle()
        // Placing with an empty pad is refused with this message.
        rule.onNodeWithText("Draw a signature first").assertExists()
        tap("Next page")
        // A diagonal swipe across the pad after moving to page index 1.
        rule.onNodeWithContentDescription("Signature pad").performScrollTo().performTouchInput { swipe(Offset(20f, 20f), Offset(width - 20f, height - 20f), 300) }
        press("Place signature"); settle()
        PDDocument.load(model.artifact!!.file).use { signed ->
            assertEquals(2, signed.numberOfPages)
            // Reads each page's content stream as ISO-8859-1 text. " l\n" is the PDF lineto
            // operator, so it appears only where the stroke was drawn.
            fun drawing(page: Int) = signed.getPage(page).contents.use { String(it.readBytes(), Charsets.ISO_8859_1) }
            assertFalse(" l\n" in drawing(0))
            assertTrue(" l\n" in drawing(1))
        }
    }
}
