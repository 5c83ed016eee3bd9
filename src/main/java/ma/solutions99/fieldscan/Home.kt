/*
 * Builds the home screen with three tabs: the document library, PDF tools and settings. The
 * selected tab, the search text and the trash switch use rememberSaveable, so they survive
 * configuration changes such as rotation. Library filters model.documents on every recomposition
 * and opens a document through LibrarySelectDocument. Settings changes the language through
 * model.lang and also hosts the update settings.
 */
package ma.solutions99.fieldscan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/** Home: the bar, then Scans (the library), PDF tools and Settings. */
@Composable
fun Home(model: FieldModel, importImages: (String?, String?) -> Unit, capture: () -> Unit, saveAs: (File, String, String) -> Unit, restore: () -> Unit) {
    // 0 is Scans and 1 is PDF tools; any other value shows Settings.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.fieldscan_logo), null, Modifier.size(32.dp))
            Text("FieldScan", Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleLarge)
        }
        TabRow(tab) {
            // The order of these labels must match the when below: index 0 is Library, 1 is
            // PdfToolsScreen and 2 is Settings.
            listOf(model.text("Scans", "Scans", "المستندات"), model.text("PDF tools", "Outils PDF", "أدوات PDF"), model.text("Settings", "Réglages", "الإعدادات"))
                .forEachIndexed { i, label -> Tab(tab == i, { tab = i }, text = { Text(label) }) }
        }
        when (tab) {
            0 -> Library(model, importImages, capture, saveAs, restore)
            1 -> PdfToolsScreen(model)
            else -> Settings(model)
        }
    }
}

/** Documents newest first, searched by title or folder; the trash view lists trashed ones. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Library(model: FieldModel, importImages: (String?, String?) -> Unit, capture: () -> Unit, saveAs: (File, String, String) -> Unit, restore: () -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    var trash by rememberSaveable { mutableStateOf(false) }
    // The whole library scrolls as one Column, so every card is composed at once rather than
    // lazily.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow {
            Tool(Glyph.CameraAlt, model.text("Capture", "Numériser", "مسح"), onClick = capture)
            Tool(Glyph.FileUpload, model.text("Import images", "Importer des images", "استيراد صور")) { importImages(null, null) }
            // Called without ids, backup covers every document. The zip is then offered through
            // saveAs.
            Tool(Glyph.Backup, model.text("Back up all documents", "Sauvegarder tous les documents", "نسخ احتياطي للكل")) { model.backup { saveAs(it, "application/zip", it.name) } }
            Tool(Glyph.Restore, model.text("Restore a backup", "Restaurer une sauvegarde", "استعادة نسخة"), onClick = restore)
            // One tool toggles between the two views, and its label names the view it will switch
            // to.
            Tool(Glyph.DeleteOutline, if (trash) model.text("Show documents", "Afficher les documents", "عرض المستندات") else model.text("Show trash", "Afficher la corbeille", "عرض المهملات")) { trash = !trash }
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
            leadingIcon = { Icon(Glyph.Search, null) }, label = { Text(model.text("Search title or folder", "Chercher un titre ou dossier", "ابحث بالعنوان أو المجلد")) })
        if (trash) Text(model.text("Trash", "Corbeille", "المهملات"), style = MaterialTheme.typography.titleMedium)
        // A document shows when its trash state matches the view and the trimmed query appears in
        // its title or folder, ignoring case. A blank query matches everything, since every string
        // contains the empty string. For example, the query " inv " matches the folder Invoices.
        val docs = model.documents.filter { (it.trashed != 0L) == trash && (it.title.contains(query.trim(), true) || it.folder.contains(query.trim(), true)) }
        // The first-scan hint depends only on whether any untrashed document exists, not on the
        // search. A search with no hits therefore shows no hint.
        if (model.documents.none { it.trashed == 0L } && !trash) {
            Image(painterResource(R.drawable.first_scan), null, Modifier.size(120.dp).align(Alignment.CenterHorizontally))
            Text(model.text("Scan or import your first page", "Numérisez ou importez votre première page", "امسح أو استورد صفحتك الأولى"), Modifier.align(Alignment.CenterHorizontally))
        }
        docs.forEach { doc ->
            Card(LibrarySelectDocument(model, doc), Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Glyph.Description, null)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(doc.title, fontWeight = FontWeight.SemiBold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Glyph.Folder, null, Modifier.size(16.dp))
                            // A blank folder shows a placeholder label instead of empty text.
                            Text(doc.folder.ifBlank { model.text("No folder", "Sans dossier", "بلا مجلد") }, Modifier.padding(start = 4.dp), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Text(model.text("${doc.pages.size} page(s)", "${doc.pages.size} page(s)", "${doc.pages.size} صفحة"), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Language, updates and the capture recovery retry. */
@Composable
fun Settings(model: FieldModel) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(model.text("Language", "Langue", "اللغة"), style = MaterialTheme.typography.titleMedium)
        // "ar" is the code FieldScanTheme checks when it lays the screens out right to left.
        listOf("en" to "English", "fr" to "Français", "ar" to "العربية").forEach { (code, name) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The radio button and the name both call model.lang, so tapping either one
                // selects the language.
                RadioButton(model.language == code, { model.lang(code) })
                TextButton({ model.lang(code) }) { Text(name) }
            }
        }
        UpdateSettings(model)
        TextButton({ model.recovered() }) { Text(model.text("Retry capture recovery", "Réessayer la récupération", "إعادة محاولة الاستعادة")) }
    }
}
