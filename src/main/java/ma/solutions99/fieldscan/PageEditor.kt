/*
 * Provides the page editor and its crop view. PageEditor finds the page by model.page across all
 * documents and keeps rotation, mode and corners as local state keyed on that page. From that
 * state it builds an edited copy, which the result preview renders and Save passes to model.edit;
 * nothing reaches the store before Save. CropArea fits the original into its box and maps the
 * normalized corners to screen points. It hands the same scale and offsets to CropDragHandler, so
 * drawing and dragging agree.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The page editor: drag the corners, rotate, choose the mode, reset, step through pages, save or replace. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PageEditor(model: FieldModel, importImages: (String?, String?) -> Unit) {
    // Searching every document by page id means the editor needs nothing but model.page. If no
    // document holds that page, nothing is drawn.
    val doc = model.documents.firstOrNull { d -> d.pages.any { it.id == model.page } } ?: return
    val index = doc.pages.indexOfFirst { it.id == model.page }
    val page = doc.pages[index]
    // State keyed on page resets whenever the stored page changes, which includes after Save and
    // after stepping to another page.
    val corners = remember(page) { mutableStateOf(page.corners) }
    val selected = remember(page) { mutableIntStateOf(0) }
    var rotation by remember(page) { mutableIntStateOf(page.rotation) }
    var mode by remember(page) { mutableStateOf(page.mode) }
    // crop is not keyed on page, so the crop or result view stays the same while stepping through
    // pages.
    var crop by remember { mutableStateOf(true) }
    // edited is rebuilt on every recomposition from the local state, so the result preview and
    // Save always see the latest changes.
    val edited = page.copy(rotation = rotation, mode = mode, corners = corners.value)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Tool(Glyph.Close, model.text("Close", "Fermer", "إغلاق")) { model.page = null }
            Text(model.text("Page ${index + 1} of ${doc.pages.size}", "Page ${index + 1} sur ${doc.pages.size}", "صفحة ${index + 1} من ${doc.pages.size}"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Stepping changes only model.page. Unsaved edits on this page are discarded when the
            // keyed state resets.
            Tool(Glyph.ChevronLeft, model.text("Previous page", "Page précédente", "الصفحة السابقة"), index > 0) { model.page = doc.pages[index - 1].id }
            Tool(Glyph.ChevronRight, model.text("Next page", "Page suivante", "الصفحة التالية"), index < doc.pages.lastIndex) { model.page = doc.pages[index + 1].id }
        }
        // The result view renders edited at 1200 px through PageImage, which re-renders whenever
        // any field of edited changes.
        if (crop) CropArea(model, page, corners, selected, Modifier.weight(1f).fillMaxWidth().padding(16.dp))
        else PageImage(model.store, edited, Modifier.weight(1f).fillMaxWidth().padding(16.dp), 1200)
        Text(model.text("Mode: ", "Mode : ", "الوضع: ") + when (mode) { "clean" -> model.text("clean", "nettoyé", "منظف"); "gray" -> model.text("gray", "gris", "رمادي"); else -> model.text("color", "couleur", "ألوان") } + " · ${rotation}°", Modifier.padding(horizontal = 16.dp))
        FlowRow(Modifier.padding(4.dp)) {
            Tool(Glyph.CropRotate, if (crop) model.text("Show result", "Voir le résultat", "عرض النتيجة") else model.text("Crop", "Recadrer", "قص")) { crop = !crop }
            // Turns a quarter at a time and wraps at 360, so 270 + 90 gives 0.
            Tool(Glyph.RotateRight, model.text("Rotate", "Pivoter", "تدوير")) { rotation = (rotation + 90) % 360 }
            // The modes cycle color, clean, gray and back to color. Any unknown mode goes to
            // color.
            Tool(Glyph.AutoAwesome, model.text("Change mode", "Changer de mode", "تغيير الوضع")) { mode = when (mode) { "color" -> "clean"; "clean" -> "gray"; else -> "color" } }
            // Reset applies fullCorners, no rotation and color mode to the local state only.
            // Nothing is stored until Save.
            Tool(Glyph.RestartAlt, model.text("Reset", "Réinitialiser", "إعادة الضبط")) { corners.value = fullCorners; rotation = 0; mode = "color" }
            // Replace passes the page's doc and id to importImages. Both Replace and Save are
            // disabled for a trashed document.
            Tool(Glyph.FindReplace, model.text("Replace page", "Remplacer la page", "استبدال الصفحة"), doc.trashed == 0L) { importImages(page.doc, page.id) }
            Tool(Glyph.CheckCircle, model.text("Save", "Enregistrer", "حفظ"), doc.trashed == 0L) { model.edit(edited) }
        }
    }
}

/** The page's original with its four corners, which a drag moves through CropDragHandler. */
@Composable
fun CropArea(model: FieldModel, page: ScanPage, corners: MutableState<List<Float>>, selected: MutableIntState, modifier: Modifier) {
    // Keyed on page.source only, so the original is not reloaded when corners, rotation or mode
    // change. A failed load leaves null, and nothing is drawn.
    val original by produceState<Bitmap?>(null, page.source) { value = withContext(Dispatchers.IO) { runCatching { cropBitmap(model, page) }.getOrNull() } }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // The function returns before the Canvas until the bitmap arrives, so the size and the drag
    // handler only exist once the image has loaded.
    val bitmap = original ?: return
    // The smaller ratio makes the whole image fit, and the image is then centred. For example, a
    // 1000×800 box and a 2000×1000 bitmap give scale 0.5, iw 1000, ih 500, dx 0 and dy 150.
    val scale = minOf(size.width / bitmap.width.toFloat(), size.height / bitmap.height.toFloat())
    val iw = bitmap.width * scale; val ih = bitmap.height * scale
    val dx = (size.width - iw) / 2; val dy = (size.height - ih) / 2
    val description = model.text("Page corners", "Coins de la page", "زوايا الصفحة")
    // pointerInput is keyed on the image rectangle, so the drag handler restarts whenever the
    // layout changes and never maps touches with old offsets.
    Canvas(modifier.onSizeChanged { size = it }.semantics { contentDescription = description }
        .pointerInput(dx, iw, dy, ih, block = CropDragHandler(dx, iw, dy, ih, corners, selected))) {
        // Until onSizeChanged reports a size, scale is 0, so iw is 0 and nothing is drawn.
        if (iw <= 0f) return@Canvas
        drawImage(bitmap.asImageBitmap(), dstOffset = IntOffset(dx.toInt(), dy.toInt()), dstSize = IntSize(iw.toInt(), ih.toInt()))
        // corners holds four x,y pairs. Corner i reads entries 2i and 2i+1 and is scaled into the
        // image rectangle.
        val points = (0..3).map { Offset(dx + corners.value[it * 2] * iw, dy + corners.value[it * 2 + 1] * ih) }
        drawPath(Path().apply { moveTo(points[0].x, points[0].y); points.drop(1).forEach { lineTo(it.x, it.y) }; close() }, Color(0xFF005BFF), style = Stroke(3.dp.toPx()))
        // The selected corner is drawn in a different colour from the others.
        points.forEachIndexed { i, p -> drawCircle(if (i == selected.intValue) Color(0xFFDC6803) else Color(0xFF005BFF), 10.dp.toPx(), p) }
    }
}
