/*
 * Shows a full-screen camera preview with a shutter button and saves one captured page into the
 * inbox of a ScanStore. A TextureView hosted in Compose drives a CameraController through its
 * surface callbacks and the activity's lifecycle methods. The controller reports back through
 * onReady and failed, which post their changes to the UI thread. Three Compose state flags, ready,
 * saving and problem, decide what the screen shows and whether the shutter and back button
 * respond. On capture the image is written first, then a marker is written under a temporary name
 * and renamed to .ready, and the activity finishes with RESULT_OK.
 */
package ma.solutions99.fieldscan

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import java.io.File

class CaptureActivity : ComponentActivity() {
    /**
     * Stays null until the AndroidView factory runs, so lifecycle calls before that do nothing.
     */
    private var controller: CameraController? = null
    private var ready by mutableStateOf(false)
    private var saving by mutableStateOf(false)
    /**
     * Set by the capture callback once it starts writing files; onPause reads it so that a pause
     * during a save does not clear saving.
     */
    @Volatile private var writing = false
    private var problem by mutableStateOf("")
    /**
     * Chosen once per activity instance, so every retry after a failed save writes to the same
     * file names.
     */
    private val pageId = uid()

    /**
     * Picks a string by the "language" extra: "ar" gives Arabic, "fr" French, and a missing or any
     * other value English.
     */
    private fun t(en: String, fr: String, ar: String) = when (intent.getStringExtra("language")) { "ar" -> ar; "fr" -> fr; else -> en }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        enableEdgeToEdge()
        setContent {
            // Arabic switches the whole layout to right-to-left; every other language stays
            // left-to-right.
            val layout = if (intent.getStringExtra("language") == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
            CompositionLocalProvider(LocalLayoutDirection provides layout) {
                MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF005BFF))) {
                    Surface(Modifier.fillMaxSize(), color = Color(0xFF101828)) {
                        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Ignored while saving, so the activity cannot close in the middle
                                // of a write.
                                IconButton(onClick = { if (!saving) finish() }) { Icon(Glyph.ArrowBack, t("Back", "Retour", "رجوع")) }
                                Column {
                                    Text(t("Capture a page", "Numériser une page", "مسح صفحة"), style = MaterialTheme.typography.titleLarge)
                                    Text(t("Keep the page flat and well lit", "Gardez la page à plat et bien éclairée", "ضع الصفحة بشكل مسطح وبإضاءة جيدة"), color = Color(0xFFD0D5DD), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            Box(Modifier.weight(1f).fillMaxWidth()) {
                                AndroidView(factory = { ctx ->
                                    TextureView(ctx).also { view ->
                                        controller = CameraController(ctx, view, this@CaptureActivity::onReady, this@CaptureActivity::failed)
                                        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) { controller?.open() }
                                            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) { controller?.transform() }
                                            // Returning true lets the TextureView release the
                                            // SurfaceTexture itself after the camera is closed.
                                            override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean { controller?.close(); return true }
                                            override fun onSurfaceTextureUpdated(s: SurfaceTexture) = Unit
                                        }
                                    }
                                }, Modifier.fillMaxSize())
                                // The spinner covers the wait for the camera; while saving, the
                                // saving text takes its place instead.
                                if (!ready && !saving) CircularProgressIndicator(Modifier.align(Alignment.Center))
                                if (saving) Text(t("Saving your original…", "Enregistrement de l’original…", "جارٍ حفظ الأصل…"), Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.65f)).padding(20.dp))
                            }
                            if (problem.isNotBlank()) Text(problem, Modifier.padding(16.dp), color = Color(0xFFFFC7B8))
                            Row(Modifier.fillMaxWidth().padding(22.dp), Arrangement.Center, verticalAlignment = Alignment.Top) {
                                // Disabled until the camera is ready and while a save runs, so one
                                // tap leads to at most one capture.
                                FilledIconButton(onClick = ::capture, enabled = ready && !saving, modifier = Modifier.size(80.dp), shape = CircleShape, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFF005BFF), contentColor = Color.White)) {
                                    Icon(Glyph.CameraAlt, t("Take photo", "Prendre une photo", "التقاط صورة"), modifier = Modifier.size(34.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun onReady() {
        // The change is posted with runOnUiThread, so the controller may call this from any
        // thread.
        runOnUiThread { ready = true }
    }

    private fun failed(message: String) {
        // Clearing ready keeps the shutter disabled until the controller calls onReady again.
        runOnUiThread { problem = message; ready = false; saving = false }
    }

    private fun capture() {
        // Set before the capture request, so the shutter disables at once and any earlier error
        // text disappears.
        saving = true
        problem = ""
        controller?.capture { bytes ->
            writing = true
            try {
                val store = ScanStore(this)
                try {
                    val image = File(store.inbox, "$pageId.jpg")
                    // The image bytes are synced to disk before the marker that refers to them is
                    // written.
                    image.outputStream().use { it.write(bytes); it.fd.sync() }
                    ImageOps.validate(image)
                    val temporary = File(store.inbox, "$pageId.marker")
                    // This local file shadows the ready state flag within this block.
                    val ready = File(store.inbox, "$pageId.ready")
                    temporary.outputStream().use {
                        // Records the doc extra and the sha of the saved image, tying the marker
                        // to its document and to the exact bytes on disk.
                        val marker = JSONObject().put("doc", intent.getStringExtra("doc").orEmpty()).put("sha256", sha(image)).toString().toByteArray()
                        it.write(marker); it.fd.sync()
                    }
                    // The rename comes after both files are synced, so the .ready name only
                    // appears once image and marker are complete. A false result from renameTo
                    // makes check throw, which leads into the catch below.
                    check(temporary.renameTo(ready))
                    // Called after the rename, so the directory update follows the file syncs.
                    syncDir(store.inbox)
                } finally {
                    // Closed whether the writes succeed or throw.
                    store.close()
                }
                // writing stays true on this path, so a pause while the activity finishes keeps
                // the saving text on screen.
                runOnUiThread { setResult(RESULT_OK); finish() }
            } catch (_: Exception) {
                // The save is over, so `onPause` may clear `saving` again.
                writing = false
                // Any exception from the writes, from validate or from the rename check ends here
                // and shows this message through failed.
                failed(t("Could not save photo. Please try again.", "Photo non enregistrée. Réessayez.", "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u0631\u0629. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627."))
            }
        }
    }

    /**
     * The first open comes from onSurfaceTextureAvailable; this reopens the camera after a pause,
     * but not while a save is in progress.
     */
    override fun onResume() { super.onResume(); if (controller != null && !saving) controller?.open() }
    /**
     * Closing here means the controller must call onReady again after resume before the shutter
     * works; saving survives the pause only while writing is true.
     */
    override fun onPause() { controller?.close(); ready = false; if (!writing) saving = false; super.onPause() }
    /**
     * Shuts the controller down when the activity is destroyed.
     */
    override fun onDestroy() { controller?.shutdown(); super.onDestroy() }
}
