/*
 * Serves as the base of the Robolectric Compose tests. start() resets two static caches, launches
 * MainActivity and settles. settle() and waitFor() pump the main looper until model.busy is false,
 * so background results reach the screen. The other helpers make page images, answer pending
 * activity-for-result requests with file Uris, collect all on-screen texts and save screenshots. A
 * typical test prepares data with ScanStore or image(), starts, taps, answers, settles, then
 * checks the model or texts().
 */
package ma.solutions99.fieldscan

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Starts MainActivity, makes test images, answers pickers with file:// Uris, takes screenshots. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * An empty compose rule, because the activity is launched by ActivityScenario rather than by
     * the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    /**
     * Looked up on every access, which gives the same ViewModel for the same activity. It can only
     * be used after start() has set activity.
     */
    val model get() = ViewModelProvider(activity)[FieldModel::class.java]

    fun start(): MainActivity {
        // Every test has its own Application and folders, but these keep the first ones they saw.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Keeps a reference to the launched activity, then settle() waits for its startup job.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        settle()
        return activity
    }

    /** Stores one document of two pages (white, then yellow) with this title and folder, then starts; gives its id. */
    fun startWithTwoPages(title: String, folder: String = ""): String {
        // Data is written and the store closed before start(), so the app opens with this document
        // already committed.
        val store = ScanStore(app)
        val doc = store.importImage(image("a.jpg").inputStream(), null)
        // Passing doc appends the yellow page to the same document.
        store.importImage(image("b.jpg", Color.YELLOW).inputStream(), doc); store.rename(doc, title, folder); store.close()
        start()
        return doc
    }

    /** Waits until the running job, if any, has finished and its results are on screen. */
    fun settle() { rule.waitForIdle(); waitFor { !model.busy }; rule.waitForIdle() }

    /** Runs the main looper until the condition holds (compose's waitUntil leaves posts queued here). */
    fun waitFor(condition: () -> Boolean) {
        // The 20-second deadline is checked before each sleep. Idling the main looper runs tasks
        // that background jobs posted there.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "Timed out" }; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** A light page of the given colour on a dark ground, as a JPEG (or PNG). */
    fun image(name: String, page: Int = Color.WHITE, width: Int = 400, height: Int = 500, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
        // A dark 40,40,40 ground with the page spanning 15% to 85% across and 10% to 90% down. For
        // 400x500 that is x 60..340 and y 50..450.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.rgb(40, 40, 40)); drawRect(width * 0.15f, height * 0.1f, width * 0.85f, height * 0.9f, Paint().apply { color = page }) }
        // Written to cacheDir at quality 90, replacing any earlier file of the same name.
        return File(app.cacheDir, name).also { file -> file.outputStream().use { bitmap.compress(format, 90, it) } }
    }

    /**
     * Used for inputs that are not images, such as text or an empty target file.
     */
    fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * Both taps wait only for Compose idle, not for model.busy; call settle() when a job follows.
     */
    fun tap(description: String) { rule.onNodeWithContentDescription(description).performClick(); rule.waitForIdle() }
    fun tapText(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /** Answers the picker or activity that was started last, with these files as file:// Uris. */
    fun answer(vararg files: File, from: Activity = activity, code: Int = Activity.RESULT_OK, wait: Boolean = true) {
        // Takes the most recent activity-for-result request from this activity.
        val request = shadowOf(from).nextStartedActivityForResult
        val uris = files.map { Uri.fromFile(it) }
        val data = Intent().apply {
            // One file goes in data. Several files also go into ClipData, with the first file in
            // both places. With no files the Intent is empty, which is how a cancel is answered.
            uris.firstOrNull()?.let { data = it }
            if (uris.size > 1) clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(from).receiveResult(request.intent, code, data)
        // With wait = false the test can act while the job is still running, as the Stop test
        // does.
        if (wait) settle()
    }

    /** Every text and description on screen, in order. */
    fun texts(): List<String> {
        // Walks the unmerged tree in pre-order, adding each node's Text and ContentDescription
        // lists, so every child counts separately.
        fun walk(node: SemanticsNode): List<String> = listOfNotNull(node.config.getOrNull(SemanticsProperties.Text), node.config.getOrNull(SemanticsProperties.ContentDescription)).flatten().map { it.toString() } + node.children.flatMap(::walk)
        return walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    fun shot(name: String, view: View = activity.window.decorView) {
        // The bitmap is sized to the view's current size and the PNG goes to target/ under the
        // working directory.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
