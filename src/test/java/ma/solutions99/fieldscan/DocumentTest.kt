/*
 * Tests the document screen and page editor on a two-page document titled Lease in the Home
 * folder. openDocument() records its id in doc. stored() re-reads that document from the model on
 * each call, so assertions always see the current state after a job has settled.
 */
package ma.solutions99.fieldscan

import android.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The document screen and the page editor. */
class DocumentTest : AppTest() {
    /**
     * Set by openDocument(); stored() fails if called before it.
     */
    private lateinit var doc: String

    /** Starts with one document of two pages, and opens it. */
    private fun openDocument(): ScanDoc {
        doc = startWithTwoPages("Lease", "Home")
        tapText("Lease")
        return model.documents.single()
    }

    private fun stored() = model.documents.first { it.id == doc }

    /**
     * On a two-page document, moving the second page up reverses the order.
     */
    @Test fun movingTheLastPageUpReordersTheGridAndTheStore() {
        val before = openDocument().pages.map { it.id }
        // The first page's Move up is disabled; afterwards the new last page's Move down is
        // disabled.
        rule.onAllNodesWithContentDescription("Move page up")[0].assertIsNotEnabled()
        rule.onAllNodesWithContentDescription("Move page up")[1].performClick()
        settle()
        assertEquals(before.reversed(), stored().pages.map { it.id })
        rule.onAllNodesWithContentDescription("Move page down")[1].assertIsNotEnabled()
    }

    @Test fun renameChangesTitleAndFolderAndRefusesABlankTitle() {
        openDocument()
        fun rename(title: String, folder: String) {
            tap("Rename")
            // The first text field holds the title and the second the folder.
            rule.onAllNodes(hasSetTextAction()).apply { this[0].performTextClearance(); this[0].performTextInput(title); this[1].performTextClearance(); this[1].performTextInput(folder) }
            tapText("Save"); settle()
        }
        rename("Lease 2026", "Contracts")
        assertEquals("Lease 2026" to "Contracts", stored().title to stored().folder)
        assertTrue(listOf("Lease 2026", "Contracts").all { it in texts() })
        // A blank title is refused with Kotlin's default require message. The folder stays
        // unchanged too, so nothing is partly applied.
        rename(" ", "Other")
        assertEquals("Lease 2026" to "Contracts", stored().title to stored().folder)
        rule.onNodeWithText("Failed requirement.").assertExists()
    }

    @Test fun trashMovesTheDocumentToTheTrashViewAndRecoverBringsItBack() {
        openDocument()
        tap("Move to trash"); settle()
        // The document is marked trashed and disappears from the normal list.
        assertTrue(stored().trashed > 0 && "Lease" !in texts())
        tap("Show trash")
        tapText("Lease")
        // In the trash view the first page's Move down is disabled, although two pages are
        // present.
        rule.onAllNodesWithContentDescription("Move page down")[0].assertIsNotEnabled()
        tap("Recover"); settle()
        assertEquals(0L, stored().trashed)
        tap("Back")
        rule.onNodeWithText("Lease").assertExists()
    }

    /** Opens the first page in the editor and drags its top left corner by (x, y) pixels. */
    private fun dragFirstCorner(x: Float, y: Float): ScanPage {
        val page = openDocument().pages[0]
        tapText("Page 1")
        waitFor { runCatching { rule.onNodeWithContentDescription("Page corners").assertExists() }.isSuccess }
        // The swipe starts at 20% across and 15% down the corner overlay, near the first corner,
        // and moves by (x, y) pixels over 300 ms.
        rule.onNodeWithContentDescription("Page corners").performTouchInput { val start = Offset(width * 0.2f, height * 0.15f); swipe(start, start + Offset(x, y), 300) }
        return page
    }

    @Test fun dragRotateAndGrayThenSaveStoresTheRecipe() {
        val page = dragFirstCorner(60f, 40f)
        // One Rotate gives 90 degrees, and two mode changes reach gray.
        tap("Rotate"); tap("Change mode"); tap("Change mode"); tap("Save"); settle()
        val saved = stored().pages[0]
        assertEquals(90 to "gray", saved.rotation to saved.mode)
        // Only corners[0] and corners[1], the first corner, moved; each grew by more than 0.02.
        assertTrue(saved.corners[0] > page.corners[0] + 0.02f && saved.corners[1] > page.corners[1] + 0.02f)
        assertEquals(page.corners.drop(2), saved.corners.drop(2))
        rule.onNodeWithText("Changes saved · original kept").assertExists()
    }

    @Test fun aCrossedCropIsRefusedAndThePageStaysAsItWas() {
        // A 2000-pixel drag pushes the first corner past the others, so the crop is refused and
        // the page stays identical.
        val page = dragFirstCorner(2000f, 2000f)
        tap("Save"); settle()
        rule.onNodeWithText("Crop corners must form a clockwise, non-crossing page").assertExists()
        assertEquals(page, stored().pages[0])
    }

    @Test fun replacePutsTheNewImageInPlaceAndKeepsTheOldPageInTheTrash() {
        val old = openDocument().pages[1]
        tapText("Page 2"); tap("Replace page")
        answer(image("one.jpg"), image("two.jpg"))
        // Answering with two images is refused; only one image may replace a page.
        rule.onNodeWithText("Choose one image to replace a page").assertExists()
        // The pages change order after the editor opened: the new image takes the old page's place now.
        model.store.move(old, -1)
        tap("Replace page")
        answer(image("new.jpg", Color.CYAN))
        val pages = stored().pages
        // The new page takes position 0, positions stay 0 and 1, and the old page is gone from the
        // document.
        assertEquals(listOf(0, 1), pages.map { it.position }); assertNotEquals(old.id, pages[0].id)
        // The replaced page lives on as its own trashed document of one page.
        val kept = model.documents.single { it.title == "Replaced page · Lease" }
        assertTrue(kept.trashed > 0 && kept.pages.single().id == old.id)
    }
}
