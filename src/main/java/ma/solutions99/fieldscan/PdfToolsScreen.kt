/*
 * Builds the PDF tools screen, which has two modes: combining several PDFs and images, or signing
 * one PDF. Both modes share model.pdfInputs, which is filled by read() inside model.work and read
 * back by the file list, the combine button and SignPanel. Switching mode empties that list, so
 * files picked in one mode never carry over into the other. In sign mode, SignPanel records pad
 * strokes and a placement, both as fractions. Its button hands them to PdfTools.sign, and the
 * finished file, like a combined PDF, lands in model.artifact.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Combine PDFs and images into one PDF, or sign a page of a PDF. */
@Composable
fun PdfToolsScreen(model: FieldModel) {
    // Captured once and used later inside model.work, both to query display names and as the
    // context passed to PdfTools.
    val context = LocalContext.current
    // Each picked file is read in model.work and added to model.pdfInputs; sign keeps one PDF.
    fun read(uris: List<Uri>, replace: Boolean) = model.work {
        // Uris are read one at a time in picker order, so each input sees the inputs added before
        // it.
        uris.forEach { uri ->
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
            // The last argument is the total byte length of the inputs already held, or 0 when
            // replacing. For example, two held files of 1000 and 2500 bytes pass 3500.
            val input = model.readPdfInput(uri, name, if (replace) 0L else model.pdfInputs.sumOf { it.file.length() })
            // With replace set, only the newest input survives. Sign passes a single Uri, so its
            // list always holds exactly one PDF.
            model.pdfInputs = if (replace) listOf(input) else model.pdfInputs + input
        }
    }
    // An empty pick gives an empty list, so forEach adds nothing even though model.work still
    // runs.
    val combineFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { read(it, false) }
    // A cancelled pick returns null, so read is never called and the current PDF stays.
    val signFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { read(listOf(it), true) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            // Clicking the chip that is already selected does nothing. Only a real mode change
            // clears the inputs.
            listOf(Triple("combine", R.drawable.tool_combine, model.text("Combine", "Combiner", "دمج")), Triple("sign", R.drawable.tool_sign, model.text("Sign", "Signer", "توقيع"))).forEach { (mode, icon, label) ->
                FilterChip(model.pdfMode == mode, { if (model.pdfMode != mode) { model.pdfMode = mode; model.pdfInputs = emptyList() } }, { Text(label) }, Modifier.padding(end = 8.dp), leadingIcon = { Image(painterResource(icon), null, Modifier.size(20.dp)) })
            }
        }
        // Each row shows the page count from the input and has its own remove button.
        model.pdfInputs.forEach { input ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${input.name} · " + model.text("${input.pages} page(s)", "${input.pages} page(s)", "${input.pages} صفحة"), Modifier.weight(1f))
                // List minus element removes the first input equal to this one.
                Tool(Glyph.Close, model.text("Remove ${input.name}", "Retirer ${input.name}", "إزالة ${input.name}")) { model.pdfInputs = model.pdfInputs - input }
            }
        }
        if (model.pdfMode == "combine") {
            TextButton({ combineFiles.launch(arrayOf("application/pdf", "image/jpeg", "image/png", "image/webp")) }) { Text(model.text("Add PDFs or images", "Ajouter des PDF ou images", "إضافة ملفات PDF أو صور")) }
            // The button is disabled when there are no inputs, so combine never runs on an empty
            // list.
            Button({ model.work { model.artifact = PdfTools.combine(context, model.pdfInputs) } }, enabled = model.pdfInputs.isNotEmpty()) { Text(model.text("Combine into one PDF", "Combiner en un PDF", "دمج في ملف PDF واحد")) }
        } else {
            TextButton({ signFile.launch(arrayOf("application/pdf")) }) { Text(model.text("Choose a PDF", "Choisir un PDF", "اختر ملف PDF")) }
            // Only the first input is signed. Nothing is shown until a PDF has been read.
            model.pdfInputs.firstOrNull()?.let { SignPanel(model, it) }
        }
    }
}

/** The chosen page's preview, the signature pad and where the signature goes on the page. */
@Composable
fun SignPanel(model: FieldModel, input: PdfInput) {
    // Used only when the signature is placed, to hand a context to PdfTools.sign.
    val context = LocalContext.current
    // Keyed on input, so choosing another PDF resets the page index to 0.
    val page = remember(input) { mutableIntStateOf(0) }
    // Reloads on the IO dispatcher whenever the input or page changes. The value starts as null,
    // so no preview appears until the first load finishes.
    val preview by produceState<Bitmap?>(null, input, page.intValue) { value = withContext(Dispatchers.IO) { loadPdfPreview(input, page, model) } }
    // x and y are the signature's left and top edges as fractions of the page. They are not keyed
    // on input, so the placement is kept across PDFs.
    var x by remember { mutableFloatStateOf(0.55f) }
    var y by remember { mutableFloatStateOf(0.8f) }
    // The signature's width as a fraction of page width; its height is always width / 3. The
    // defaults end at 0.9 across and about 0.917 down.
    var width by remember { mutableFloatStateOf(0.35f) }
    // The label counts pages from 1, while page.intValue counts from 0.
    PageSteps(model, page, input.pages, model.text("Page ${page.intValue + 1} of ${input.pages}", "Page ${page.intValue + 1} sur ${input.pages}", "صفحة ${page.intValue + 1} من ${input.pages}"))
    preview?.let { Image(it.asImageBitmap(), model.text("Page preview", "Aperçu de la page", "معاينة الصفحة"), Modifier.fillMaxWidth().height(220.dp)) }
    // The same text names the pad for accessibility, which is how the tests find it.
    val pad = model.text("Signature pad", "Zone de signature", "لوحة التوقيع")
    // pointerInput(Unit) never restarts, but size is read at each event, so a resized pad still
    // maps its points correctly.
    Canvas(Modifier.fillMaxWidth().height(140.dp).background(Color.White).semantics { contentDescription = pad }.pointerInput(Unit) {
        // Points are kept as fractions of the pad, so the signature does not depend on its size.
        fun point(at: Offset) = InkPoint((at.x / size.width).coerceIn(0f, 1f), (at.y / size.height).coerceIn(0f, 1f))
        // A drag start begins a new stroke of one point. Each move then replaces the last stroke
        // with itself plus the new point. Consuming the change keeps the scrolling Column from
        // taking the drag.
        detectDragGestures(
            onDragStart = { model.signatureStrokes += listOf(point(it)) },
            onDrag = { change, _ ->
                change.consume()
                model.signatureStrokes[model.signatureStrokes.lastIndex] = model.signatureStrokes.last() + point(change.position)
            })
    }) {
        // Each stroke is drawn as segments between consecutive points, scaled back to the pad's
        // current size. A stroke of one point draws nothing.
        model.signatureStrokes.forEach { stroke ->
            stroke.zipWithNext { a, b -> drawLine(Color(0xFF142446), Offset(a.x * size.width, a.y * size.height), Offset(b.x * size.width, b.y * size.height), 2.dp.toPx()) }
        }
    }
    TextButton({ model.signatureStrokes.clear() }) { Text(model.text("Clear", "Effacer", "مسح")) }
    Text(model.text("Across", "Horizontal", "أفقيًا"))
    // The upper bound keeps the right edge on the page. With width 0.35, x can go up to 0.65.
    Slider(x, { x = it }, valueRange = 0f..1f - width)
    Text(model.text("Down", "Vertical", "عموديًا"))
    // The bound uses the height, width / 3. With width 0.35, y can go up to about 0.883.
    Slider(y, { y = it }, valueRange = 0f..1f - width / 3)
    Text(model.text("Size", "Taille", "الحجم"))
    // A new size also pulls x and y back inside their new ranges. For example, width 0.6 caps x at
    // 0.4 and y at 0.8.
    Slider(width, { width = it; x = x.coerceAtMost(1f - it); y = y.coerceAtMost(1f - it / 3) }, valueRange = 0.1f..0.6f)
    // toList snapshots the strokes, so drawing on the pad while the job runs does not change what
    // is signed. The height passed is width / 3.
    Button({ model.work { model.artifact = PdfTools.sign(context, input, SignaturePlacement(page.intValue, x, y, width, width / 3, model.signatureStrokes.toList())) } }) {
        Text(model.text("Place signature", "Placer la signature", "وضع التوقيع"))
    }
}
