/*
 * Draws the open document screen, its export options dialog and the export result viewer.
 * DocumentScreen looks up the document by model.current on every recomposition and draws nothing
 * once that document is gone. Store changes go through model.work. ExportDialog hands the chosen
 * pages, edge and format to model.export, and ExportResult shows model.artifact until Close sets
 * it back to null. The rename, export and dialog flags live in remember, so they reset whenever
 * the screen leaves composition.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The open document: its pages in a grid, rename, trash or recover, add, export, back up. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DocumentScreen(model: FieldModel, importImages: (String?, String?) -> Unit, capture: () -> Unit, saveAs: (File, String, String) -> Unit) {
    // If no document has this id, the screen draws nothing, even though App still picks this
    // screen while current is set.
    val doc = model.documents.firstOrNull { it.id == model.current } ?: return
    var renaming by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Tool(Glyph.ArrowBack, model.text("Back", "Retour", "رجوع")) { model.current = null }
            Column(Modifier.weight(1f)) {
                Text(doc.title, style = MaterialTheme.typography.titleLarge)
                Text(doc.folder, style = MaterialTheme.typography.bodySmall)
            }
        }
        FlowRow(Modifier.padding(horizontal = 4.dp)) {
            // A trashed document, one whose trashed value is not 0, offers only Recover. All
            // editing tools are hidden for it.
            if (doc.trashed == 0L) {
                Tool(Glyph.Edit, model.text("Rename", "Renommer", "إعادة التسمية")) { renaming = true }
                Tool(Glyph.AddPhotoAlternate, model.text("Add image", "Ajouter une image", "إضافة صورة")) { importImages(doc.id, null) }
                Tool(Glyph.CameraAlt, model.text("Capture", "Numériser", "مسح"), onClick = capture)
                // Export is disabled when there are no pages, so ExportDialog never opens with
                // nothing to choose.
                Tool(Glyph.IosShare, model.text("Export", "Exporter", "تصدير"), doc.pages.isNotEmpty()) { exporting = true }
                // Backs up only this document's id. The resulting file goes to saveAs as a zip
                // under its own file name.
                Tool(Glyph.Backup, model.text("Back up document", "Sauvegarder le document", "نسخ احتياطي للمستند")) { model.backup(setOf(doc.id)) { saveAs(it, "application/zip", it.name) } }
                // current is cleared right after the trash is handed to model.work, which sends
                // App back to home.
                Tool(Glyph.DeleteOutline, model.text("Move to trash", "Mettre à la corbeille", "نقل إلى المهملات")) { model.work { model.store.trash(doc.id) }; model.current = null }
            } else Tool(Glyph.RestoreFromTrash, model.text("Recover", "Récupérer", "استرجاع")) { model.work { model.store.trash(doc.id, restore = true) } }
        }
        // Rename is a form above the pages: text fields in a dialog never settle under Robolectric.
        if (renaming) Card(Modifier.fillMaxWidth().padding(8.dp)) {
            // remember inside the card keeps typed text while the card is shown. Each time the
            // card opens, it starts again from the stored title and folder.
            var title by remember { mutableStateOf(doc.title) }
            var folder by remember { mutableStateOf(doc.folder) }
            Column(Modifier.padding(12.dp)) {
                Text(model.text("Rename", "Renommer", "إعادة التسمية"), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(model.text("Title", "Titre", "العنوان")) })
                OutlinedTextField(folder, { folder = it }, Modifier.fillMaxWidth(), label = { Text(model.text("Folder", "Dossier", "المجلد")) })
                Row {
                    // The form closes before the rename goes to model.work. Cancel simply drops
                    // the typed values.
                    TextButton({ renaming = false; model.work { model.store.rename(doc.id, title, folder) } }) { Text(model.text("Save", "Enregistrer", "حفظ")) }
                    TextButton({ renaming = false }) { Text(model.text("Cancel", "Annuler", "إلغاء")) }
                }
            }
        }
        val pages = doc.pages
        // DocumentScreenItemContent and the key, span and content-type helpers all receive the
        // same pages list, so index i means the same page in each of them.
        val content = DocumentScreenItemContent(pages, model, doc)
        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // Keys are page ids, so grid items keep their state when pages move. Every page takes
            // one cell of adaptive columns that are at least 170 dp wide.
            items(pages.size, DocumentScreenItemKey({ _, page -> page.id }, pages), DocumentScreenItemSpan({ _, _ -> GridItemSpan(1) }, pages), DocumentScreenItemContentType(pages)) { i -> content(this, i) }
        }
    }
    // The dialog is composed after the Column, so it appears over the screen. Its close callback
    // resets exporting.
    if (exporting) ExportDialog(model, doc) { exporting = false }
}

/** Chooses pages (all by default), PDF or JPEG, and a size below or above the 2000 px quality step. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExportDialog(model: FieldModel, doc: ScanDoc, close: () -> Unit) {
    // Every page starts out chosen. The set is remembered without a key, so it is built from the
    // pages present when the dialog opens.
    var chosen by remember { mutableStateOf(doc.pages.map { it.id }.toSet()) }
    var pdf by remember { mutableStateOf(true) }
    // 1600 is Standard and 2400 is High quality. The two size chips below are the only ways to
    // change edge.
    var edge by remember { mutableIntStateOf(1600) }
    // Confirm closes the dialog first, then exports the chosen pages in document order, because it
    // filters doc.pages rather than iterating the set. It is disabled while nothing is chosen.
    AlertDialog(close,
        confirmButton = { TextButton({ close(); model.export(doc, doc.pages.filter { it.id in chosen }, edge, pdf) }, enabled = chosen.isNotEmpty()) { Text(model.text("Export", "Exporter", "تصدير")) } },
        dismissButton = { TextButton(close) { Text(model.text("Cancel", "Annuler", "إلغاء")) } },
        title = { Text(model.text("Export pages", "Exporter des pages", "تصدير الصفحات")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                FlowRow {
                    // The PDF and JPEG chips both read the single pdf flag, so exactly one of them
                    // is always selected.
                    FilterChip(pdf, { pdf = true }, { Text("PDF") })
                    FilterChip(!pdf, { pdf = false }, { Text("JPEG") })
                    FilterChip(edge == 1600, { edge = 1600 }, { Text(model.text("Standard", "Standard", "عادي")) })
                    FilterChip(edge == 2400, { edge = 2400 }, { Text(model.text("High quality", "Haute qualité", "جودة عالية")) })
                }
                doc.pages.forEachIndexed { i, page ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Assigning a new immutable set, rather than changing the old one, is what
                        // triggers recomposition.
                        Checkbox(page.id in chosen, { chosen = if (it) chosen + page.id else chosen - page.id })
                        Text(model.text("Page ${i + 1}", "Page ${i + 1}", "صفحة ${i + 1}"))
                    }
                }
            }
        })
}

/** A finished export or PDF tool result: its preview, page by page, then share, save or close. */
@Composable
fun ExportResult(model: FieldModel, artifact: ExportArtifact, saveAs: (File, String, String) -> Unit, share: (ExportArtifact) -> Unit) {
    // The index is remembered per artifact, so a new export always starts at its first page.
    val index = remember(artifact) { mutableIntStateOf(0) }
    // The preview reloads on the IO dispatcher whenever the artifact or the page index changes.
    // Until it arrives, a Spacer holds the space.
    val preview by produceState<Bitmap?>(null, artifact, index.intValue) { value = withContext(Dispatchers.IO, exportPreviewBitmap(artifact, index)) }
    Column(Modifier.fillMaxSize().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(artifact.title, style = MaterialTheme.typography.titleLarge)
        // The extension is uppercased for display, so a .pdf file shows as PDF.
        Text(model.text("${artifact.pages} page(s) · ${artifact.file.extension.uppercase()}", "${artifact.pages} page(s) · ${artifact.file.extension.uppercase()}", "${artifact.pages} صفحة · ${artifact.file.extension.uppercase()}"))
        preview?.let { Image(it.asImageBitmap(), model.text("Preview", "Aperçu", "معاينة"), Modifier.weight(1f).fillMaxWidth()) } ?: Spacer(Modifier.weight(1f))
        // Stepping changes index, which restarts the preview load above.
        PageSteps(model, index, artifact.pages, "${index.intValue + 1} / ${artifact.pages}")
        Row {
            Button({ share(artifact) }) { Text(model.text("Share", "Partager", "مشاركة")) }
            // The suggested name is the title plus the file's own extension. For example, the
            // title Report with a pdf file gives Report.pdf.
            Tool(Glyph.SaveAlt, model.text("Save file", "Enregistrer le fichier", "حفظ الملف")) { saveAs(artifact.file, artifact.mime, artifact.title + "." + artifact.file.extension) }
            // Clearing artifact returns App to whichever screen the rest of the model state
            // selects.
            TextButton({ model.artifact = null }) { Text(model.text("Close", "Fermer", "إغلاق")) }
        }
    }
}
