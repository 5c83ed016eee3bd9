/*
 * Builds the app's top-level Compose screens: a theme whose layout direction follows the model's
 * language, a root that picks one screen from FieldModel state, and small shared pieces for icon
 * buttons, page stepping and rendered page images. App reads artifact, page, current, notice,
 * problem and busy from the model on each recomposition, so setting those fields is what switches
 * screens and shows or hides the strips and the scrim. The callbacks App receives for import,
 * capture, save, share and restore are passed on unchanged to the screen it chooses. PageImage
 * renders on the IO dispatcher and keeps the outcome as a Result, so loading, failure and success
 * each draw differently.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Material 3 with FieldScan's blue; only Arabic is laid out right to left, as in CaptureActivity. */
@Composable
fun FieldScanTheme(model: FieldModel, content: @Composable () -> Unit) {
    // Any language other than "ar" is laid out left to right, and that includes an empty or
    // unknown code.
    val layout = if (model.language == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    // LocalLayoutDirection is provided around MaterialTheme, so every child follows the chosen
    // direction, including the order of Row children and start/end padding.
    CompositionLocalProvider(LocalLayoutDirection provides layout) {
        MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF005BFF)), content = content)
    }
}

/**
 * Shows the page editor, the document, or home, by the model's state; the export result over them;
 * the busy bar with Stop, the notice and the problem below.
 */
@Composable
fun App(
    model: FieldModel,
    importImages: (String?, String?) -> Unit,
    capture: () -> Unit,
    saveAs: (File, String, String) -> Unit,
    share: (ExportArtifact) -> Unit,
    restore: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F7FA)) {
        // Safe-drawing insets keep the content and the busy scrim clear of system bars and
        // cutouts. The scrim sits inside this same Box, so it covers exactly the area the screens
        // use.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the chosen screen all the height that remains after the notice
                // and problem strips. Those strips therefore stay visible below any screen.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    val artifact = model.artifact
                    // The order of the branches sets priority. An export artifact hides both the
                    // editor and the document, and an open page hides the document even when
                    // current is also set. Home shows only when artifact, page and current are all
                    // null.
                    when {
                        artifact != null -> ExportResult(model, artifact, saveAs, share)
                        model.page != null -> PageEditor(model, importImages)
                        model.current != null -> DocumentScreen(model, importImages, capture, saveAs)
                        else -> Home(model, importImages, capture, saveAs, restore)
                    }
                }
                // A notice that is empty or holds only spaces shows no strip.
                if (model.notice.isNotBlank()) Text(model.notice, Modifier.fillMaxWidth().background(Color(0xFFE3F2E8)).padding(12.dp), color = Color(0xFF05603A))
                if (model.problem.isNotBlank()) Row(Modifier.fillMaxWidth().background(Color(0xFFFEE4E2)).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(model.problem, Modifier.weight(1f), color = Color(0xFFB42318))
                    // Dismiss only empties problem. The Row disappears on the next recomposition
                    // because its isNotBlank condition is then false.
                    Tool(Glyph.Close, model.text("Dismiss", "Fermer", "إغلاق")) { model.problem = "" }
                }
            }
            // The scrim swallows taps, so nothing else starts while a job runs.
            if (model.busy) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).pointerInput(Unit, AppTapHandler), contentAlignment = Alignment.BottomCenter) {
                Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Stop only calls model.cancel(). The scrim stays until the model itself sets
                    // busy back to false.
                    Button({ model.cancel() }, Modifier.padding(top = 8.dp)) { Text(model.text("Stop", "Arrêter", "إيقاف")) }
                }
            }
        }
    }
    // UpdateOffer is composed after the Surface, so it is present on every screen and whether or
    // not a job is running.
    UpdateOffer(model)
}

/** An icon button described by its label. */
@Composable
fun Tool(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The label becomes the icon's content description, which is the only text accessibility
    // services get for this button. When enabled is false, the button ignores taps.
    IconButton(onClick, enabled = enabled) { Icon(icon, label) }
}

/** Previous and next page around a label, stepping index through 0 until count. */
@Composable
fun PageSteps(model: FieldModel, index: MutableIntState, count: Int, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each button disables itself at its end of the range, which keeps index within 0 until
        // count. For example, with count 3, index 0 disables Previous and index 2 disables Next.
        // With count 0 or 1, both buttons are disabled.
        Tool(Glyph.ChevronLeft, model.text("Previous page", "Page précédente", "الصفحة السابقة"), index.intValue > 0) { index.intValue-- }
        Text(label)
        Tool(Glyph.ChevronRight, model.text("Next page", "Page suivante", "الصفحة التالية"), index.intValue < count - 1) { index.intValue++ }
    }
}

/** The page as ImageOps.render makes it, off the main thread; a failed render shows a broken image. */
@Composable
fun PageImage(store: ScanStore, page: ScanPage, modifier: Modifier, edge: Int) {
    // produceState restarts whenever page or edge changes. ScanPage is a data class, so any change
    // to rotation, mode or corners triggers a fresh render. The initial null stands for "still
    // loading".
    val image by produceState<Result<Bitmap>?>(null, page, edge) {
        // runCatching turns any exception from decoding or rendering into a failed Result instead
        // of letting it escape the produceState coroutine.
        value = withContext(Dispatchers.IO) { runCatching { ImageOps.render(store.file(page), page, edge) } }
    }
    val bitmap = image?.getOrNull()
    // There are three cases. A bitmap is drawn; a null Result means the render has not finished,
    // so a spinner shows; a failed Result falls through to the broken-image icon.
    when {
        bitmap != null -> Image(bitmap.asImageBitmap(), null, modifier)
        image == null -> Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        else -> Icon(Glyph.BrokenImage, null, modifier)
    }
}
