/*
 * Tests the library list and AutoCrop. They cover the first screen's texts, newest-first ordering,
 * search, the separate trash view, and page detection on synthetic images.
 */
package ma.solutions99.fieldscan

import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : AppTest() {
    /** The start: MainActivity's first screen, printed and drawn to target/start.png. */
    @Test fun firstScreen() {
        start()
        val shown = texts()
        println("First screen: " + shown.joinToString(" | "))
        shot("start")
        assertTrue(listOf("Scans", "PDF tools", "Settings", "Scan or import your first page").all { it in shown })
    }

    @Test fun listsNewestFirstSearchesAndKeepsTrashApart() {
        val store = ScanStore(app)
        // The 5 ms sleeps give each document a distinct time, so newest first gives Gamma, Beta,
        // Alpha before Gamma is trashed.
        val ids = listOf("Alpha" to "Bills", "Beta" to "Receipts", "Gamma" to "Bills").map { (title, folder) ->
            store.importImage(image("$title.jpg").inputStream(), null).also { store.rename(it, title, folder); Thread.sleep(5) }
        }
        store.trash(ids[2]); store.close()
        start()
        val titles = texts().filter { it in listOf("Alpha", "Beta", "Gamma") }
        assertEquals(listOf("Beta", "Alpha"), titles)
        // Lowercase receipts matches the Receipts folder, leaving only Beta.
        rule.onNode(hasSetTextAction()).performTextInput("receipts")
        rule.waitForIdle()
        assertEquals(listOf("Beta"), texts().filter { it in listOf("Alpha", "Beta", "Gamma") })
        rule.onNode(hasSetTextAction()).performTextClearance()
        tap("Show trash")
        rule.onNodeWithText("Gamma").assertExists()
        // The trash view shows only the trashed Gamma.
        assertEquals(listOf("Gamma"), texts().filter { it in listOf("Alpha", "Beta", "Gamma") })
    }

    @Test fun autoCropFindsALightPageAndNothingOnAFlatImage() {
        val corners = AutoCrop.detect(image("page.png", width = 400, height = 500))!!
        // Corners run clockwise from top left as x,y fractions, matching the 15%–85% by 10%–90%
        // page that image() draws.
        val expected = listOf(0.15f, 0.1f, 0.85f, 0.1f, 0.85f, 0.9f, 0.15f, 0.9f)
        corners.zip(expected).forEach { (found, page) -> assertEquals(page, found, 0.03f) }
        // With the page the same colour as the ground there is nothing to find, so detect gives
        // null.
        assertNull(AutoCrop.detect(image("flat.png", page = Color.rgb(40, 40, 40))))
    }
}
