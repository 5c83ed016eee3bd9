package ma.solutions99.fieldscan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.CameraStandIn

/** Import images, capture with the camera, capture recovery, and Stop. */
class CaptureTest : AppTest() {
    /**
     * A JPEG and a PNG answered together become one document of two pages.
     */
    @Test fun importOfTwoImagesGivesOneDocumentOfTwoPages() {
        start()
        tap("Import images")
        answer(image("a.jpg"), image("b.png", format = android.graphics.Bitmap.CompressFormat.PNG))
        assertEquals(listOf(2), model.documents.map { it.pages.size })
        rule.onNodeWithText("2 page(s) saved").assertExists()
        rule.onNodeWithText(model.documents[0].title).assertExists()
    }

    @Test fun aNonImageStopsTheImportAndKeepsThePagesBeforeIt() {
        start()
        tap("Import images")
        // The text file sits between two images. Only a.jpg is kept, and b.jpg after it is never
        // imported.
        answer(image("a.jpg"), file("notes.txt", "not an image".toByteArray()), image("b.jpg"))
        assertEquals(listOf(1), model.documents.map { it.pages.size })
        rule.onNodeWithText("Unsupported image or image exceeds 100 megapixels").assertExists()
    }

    @Test fun aCaptureAddsAPageToTheOpenDocument() {
        // One document exists before start, so the capture must add to it rather than create
        // another.
        val store = ScanStore(app); val doc = store.importImage(image("first.jpg").inputStream(), null); store.close()
        CameraStandIn.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        start()
        rule.onNodeWithText(model.documents[0].title).performClick()
        tap("Capture")
        // Robolectric only records the started Intent, so the test builds CaptureActivity from
        // that Intent itself.
        val request = shadowOf(activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CaptureActivity::class.java, request.intent).setup(); val camera = screen.get()
        CameraStandIn.showPreview(camera.window.decorView)
        // Waits until Take photo is enabled, meaning the camera is ready, before each click.
        fun shoot() { waitFor { runCatching { rule.onNodeWithContentDescription("Take photo").assertIsEnabled() }.isSuccess }; rule.onNodeWithContentDescription("Take photo").performClick() }
        // A save that fails; back on the screen, a retry left before its frame arrives; back again, a good photo.
        CameraStandIn.picture = file("bad.jpg", "not a photo".toByteArray()); shoot()
        // The failed save must leave the camera screen open with this message.
        waitFor { runCatching { rule.onNodeWithText("Could not save photo. Please try again.").assertExists() }.isSuccess }
        // Depth-first search for the first TextureView under the view.
        fun find(view: View): TextureView? = view as? TextureView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Reads the preview's transform matrix into nine values.
        val preview = find(camera.window.decorView)!!; val values = FloatArray(9).also { preview.getTransform(null).getValues(it) }
        // At rotation 0 a sensor at 90 shows the 1440x1080 preview upright: 3 wide to 4 high.
        assertEquals(0.75f, values[Matrix.MSCALE_X] * preview.width / (values[Matrix.MSCALE_Y] * preview.height), 0.01f)
        // Each pause and resume returns to the screen. A null picture makes the shot leave before
        // its frame arrives.
        screen.pause().resume(); CameraStandIn.picture = null; shoot(); screen.pause().resume()
        CameraStandIn.picture = image("shot.jpg"); shoot()
        // A good save finishes the camera screen, so waiting for finishing ends the capture loop.
        waitFor { camera.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        // The hand-built activity's result is delivered to MainActivity manually, with no data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        settle()
        // The same document now has two pages, so the failed and abandoned shots added nothing.
        assertEquals(listOf(doc to 2), model.documents.map { it.id to it.pages.size })
        rule.onNodeWithText("Page saved").assertExists()
    }

    @Test fun decliningTheCameraPermissionShowsTheProblem() {
        start()
        tap("Capture")
        // Without a granted permission, Capture requests it; the denial is answered directly.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
        rule.onNodeWithText("Camera permission was declined. You can still import images.").assertExists()
    }

    @Test fun aBadInboxItemStaysAndIsReportedWhileAGoodOneIsRecoveredAtStart() {
        // The store is opened only to learn its inbox folder, then closed before the app starts.
        val inbox = ScanStore(app).run { close(); inbox }
        // Each item is a JPEG and a .ready JSON file sharing a random id. The JSON carries the
        // hash given by the sha argument.
        fun item(sha: (File) -> String) = UUID.randomUUID().toString().also { id ->
            val jpg = image("shot.jpg").copyTo(File(inbox, "$id.jpg"))
            File(inbox, "$id.ready").writeText(JSONObject().put("doc", "").put("sha256", sha(jpg)).toString())
        }
        // good uses sha of its own file; bad is given a fixed hash string instead.
        val good = item(::sha); val bad = item { "0".repeat(64) }
        start()
        // Only good was recovered, and its page id equals its inbox id.
        assertEquals(listOf(listOf(good)), model.documents.map { d -> d.pages.map { it.id } })
        rule.onNodeWithText("A captured page needs recovery", substring = true).assertExists()
        // The refused item's files both stay in the inbox.
        assertTrue(File(inbox, "$bad.ready").exists() && File(inbox, "$bad.jpg").exists())
    }

    @Test fun stopEndsTheJobAndKeepsCommittedPages() {
        start()
        val reached = CountDownLatch(1)
        // After the first commit the job's thread signals the latch and then blocks, so exactly
        // one page is committed.
        model.store.checkpoint = { if (it == "db_committed") { reached.countDown(); Thread.sleep(60_000) } }
        tap("Import images")
        // No settle here, because settle() would wait for the blocked job.
        answer(image("a.jpg"), image("b.jpg"), wait = false)
        assertTrue(reached.await(10, TimeUnit.SECONDS))
        rule.onNodeWithText("Stop").performClick()
        settle()
        rule.onNodeWithText("Stopped · committed pages kept").assertExists()
        // Only the page committed before Stop remains.
        assertEquals(listOf(1), model.documents.map { it.pages.size })
    }
}
