/*
 * Tests export, sharing, saving to a chosen location, backup and restore. Each test starts with a
 * two-page Survey document. export() runs the export dialog and returns the resulting artifact for
 * checking.
 */
package ma.solutions99.fieldscan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Export, share, save to a chosen place, back up and restore. */
class ExportTest : AppTest() {
    /**
     * Opens Survey, opens Export, picks the format and confirms. Fails if no artifact was
     * produced.
     */
    private fun export(format: String): ExportArtifact {
        tapText("Survey"); tap("Export"); tapText(format); tapText("Export"); settle()
        return model.artifact!!
    }

    @Test fun aPdfExportHasEveryPageAndIsSharedAndSaved() {
        startWithTwoPages("Survey")
        val artifact = export("PDF")
        PDDocument.load(artifact.file).use { assertEquals(2, it.numberOfPages) }
        // The preview pages forward to the second of two pages.
        tap("Next page"); rule.onNodeWithText("2 / 2").assertExists()
        tapText("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send Intent, whose stream is a content Uri under the exports path.
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("content://ma.solutions99.fieldscan.beta.files/exports/${artifact.file.name}", stream.toString())
        // Answering with no files and RESULT_CANCELED cancels the save.
        tap("Save file"); answer(code = Activity.RESULT_CANCELED)
        rule.onNodeWithText("Save cancelled · document kept").assertExists()
        tap("Save file")
        // An empty destination that must end up byte-for-byte equal to the artifact.
        val destination = file("chosen.pdf", ByteArray(0))
        answer(destination)
        assertArrayEquals(artifact.file.readBytes(), destination.readBytes())
        rule.onNodeWithText("Saved to chosen location · verified").assertExists()
    }

    @Test fun aJpegExportOfTwoPagesIsAZipOfTwoPages() {
        startWithTwoPages("Survey")
        val artifact = export("JPEG")
        // Several JPEG pages are packed into a zip, with entries named by 1-based page number.
        assertEquals("application/zip", artifact.mime)
        ZipFile(artifact.file).use { zip -> assertEquals(listOf("page-1.jpg", "page-2.jpg"), zip.entries().toList().map { it.name }) }
    }

    @Test fun backUpAllThenRestoreAddsCopiesAndANonBackupIsRefused() {
        startWithTwoPages("Survey")
        tap("Back up all documents"); settle()
        val archive = file("all.fieldscan", ByteArray(0))
        // The chosen file receives the backup, and the restore then reads it back.
        answer(archive)
        tap("Restore a backup"); answer(archive)
        // A restore adds copies, so there are now two documents with the same title and page
        // count.
        assertEquals(listOf(2, 2), model.documents.map { it.pages.size })
        assertTrue(model.documents.all { it.title == "Survey" })
        rule.onNodeWithText("Restored 1 document(s) as new copies").assertExists()
        tap("Restore a backup"); answer(image("photo.jpg"))
        // A plain image is not accepted as a backup: no document is added and a problem is set.
        assertEquals(2, model.documents.size)
        assertTrue(model.problem.isNotBlank())
    }
}
