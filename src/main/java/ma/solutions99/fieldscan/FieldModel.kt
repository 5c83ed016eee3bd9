/*
 * Holds the screen state for scanned documents, PDF inputs, signature strokes and the chosen
 * language as Compose state, and runs each long store or file operation on one background thread.
 * Every job goes through work(), which accepts only one job at a time, reports success or failure
 * through main-thread posts and refreshes the document list afterwards. cancel() stops the running
 * job by setting a flag, interrupting the worker and closing whichever stream it has open.
 * openInput and saveFile record their streams in shared fields so cancel can reach them.
 */
package ma.solutions99.fieldscan

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FieldModel(app: Application) : AndroidViewModel(app) {
    val store = ScanStore(app)
    val updates = AppUpdater(app)
    val signatureStrokes = mutableStateListOf<List<InkPoint>>()
    var pdfMode by mutableStateOf("combine")
    var pdfInputs by mutableStateOf<List<PdfInput>>(emptyList())
    /**
     * The three volatile fields are written by the worker thread and read by cancel() on another
     * thread; work() clears them after every job.
     */
    @Volatile private var activeInput: InputStream? = null
    @Volatile private var activeOutput: OutputStream? = null
    @Volatile private var worker: Thread? = null
    /**
     * A single-thread executor runs jobs strictly one after another, so store operations never
     * overlap.
     */
    private val queue = Executors.newSingleThreadExecutor(); private val cancelled = AtomicBoolean(false); private val main = Handler(Looper.getMainLooper())
    var documents by mutableStateOf<List<ScanDoc>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var notice by mutableStateOf(""); var problem by mutableStateOf(""); var current by mutableStateOf<String?>(null); var page by mutableStateOf<String?>(null); var artifact by mutableStateOf<ExportArtifact?>(null)
    private val prefs: SharedPreferences = app.getSharedPreferences("fieldscan", Context.MODE_PRIVATE)
    /**
     * Defaults to "en"; text() shows English for any value other than "fr" or "ar".
     */
    var language by mutableStateOf(prefs.getString("language", "en")!!); private set
    /**
     * Remembers the opened stream so cancel() can close it and unblock a read that is waiting on
     * it.
     */
    private fun openInput(uri: Uri): InputStream? {
        activeInput = getApplication<Application>().contentResolver.openInputStream(uri)
        return activeInput
    }

    /**
     * Runs on the caller's thread rather than through work(), so busy is not set and an unopenable
     * uri throws straight to the caller.
     */
    fun readPdfInput(uri: Uri, name: String, used: Long): PdfInput = PdfTools.input(getApplication(), requireNotNull(openInput(uri)), name, used)

    /**
     * Closing happens on a throwaway thread so a slow close cannot block the caller. The interrupt
     * also marks the worker as interrupted, so the IOException from the closed stream is reported
     * as a stop rather than an error.
     */
    fun cancel() { cancelled.set(true); worker?.interrupt(); val input = activeInput; val output = activeOutput; Thread { runCatching { input?.close() }; runCatching { output?.close() } }.start() }
    // Lets the worker thread end once its job is done, when the screen that held the model is gone.
    override fun onCleared() { queue.shutdown() }

    // Drops exports older than a week, then recovers pending captures
    init { PdfTools.initialize(app); work { File(app.cacheDir, "exports").listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24L * 60 * 60 * 1000 * 7 }?.forEach { it.delete() }; store.recoverInbox(); if(store.pendingRecoveryCount > 0) main.post { problem = text("A captured page needs recovery. Its original is retained. Free some space and retry capture recovery in Settings.", "Une page nécessite une récupération. L’original est conservé. Libérez de l’espace et réessayez dans les réglages.", "تحتاج صفحة إلى الاستعادة. الأصل محفوظ. وفر مساحة ثم أعد المحاولة من الإعدادات.") }; documentsRefresh() } }
    /**
     * Reads the store on the calling thread, normally the worker, and only posts the finished list
     * to the main thread.
     */
    private fun documentsRefresh() { val values = store.all(); main.post { documents = values } }
    fun lang(value: String) { prefs.edit().putString("language", value).apply(); language = value }
    fun text(en: String, fr: String, ar: String): String = when (language) { "fr" -> fr; "ar" -> ar; else -> en }
    /**
     * busy is checked and set on the calling thread before queuing, so a second call made while a
     * job is pending is dropped. The finally block clears Thread.interrupted() so the reused
     * worker thread starts its next job without a leftover interrupt.
     */
    fun work(action: () -> Unit) {
        if (busy) return
        busy = true; problem = ""; cancelled.set(false)
        queue.execute {
            worker = Thread.currentThread()
            try {
                // Covers a cancel() that arrives after the job is queued but before it starts.
                if (cancelled.get()) throw InterruptedIOException("Stopped")
                action(); documentsRefresh()
            } catch (error: Exception) {
                val stopped = Thread.currentThread().isInterrupted || error is InterruptedIOException || error is InterruptedException
                main.post { if (stopped) notice = text("Stopped · committed pages kept", "Arrêté · pages enregistrées conservées", "تم الإيقاف · الصفحات المحفوظة باقية") else problem = error.message ?: "Could not finish. Your saved pages are intact." }
                // Wrapped so a failing refresh cannot hide the original error that is already
                // being reported.
                runCatching { documentsRefresh() }
            } finally { activeInput = null; activeOutput = null; worker = null; Thread.interrupted(); main.post { busy = false } }
        }
    }
    /**
     * Each import feeds the previous page's document into the next one, so all pages land in the
     * same document. At most 200 uris are taken. On the first failure the loop stops, reports what
     * was saved and then rethrows. For example, 5 uris with the third failing shows "2 page(s)
     * saved" and then the error.
     */
    fun import(uris: List<Uri>, destination: String?, replace: ScanPage? = null) = work { if (replace != null && uris.size != 1) throw IllegalArgumentException(text("Choose one image to replace a page", "Choisissez une seule image pour remplacer une page", "اختر صورة واحدة لاستبدال الصفحة")); var final = destination; var count = 0; var failure: Exception? = null; for (uri in uris.take(200)) try { requireNotNull(openInput(uri)).use { stream -> if (replace != null) { store.replace(replace, stream); final = replace.doc } else final = store.importImage(stream, final) }; count++ } catch (error: Exception) { failure = error; break }; main.post { current = final; page = null; notice = text("$count page(s) saved", "$count page(s) enregistrée(s)", "تم حفظ $count صفحة") }; failure?.let { throw it } }
    fun recovered() = work { val imported = store.recoverInbox(); main.post { if (store.pendingRecoveryCount > 0) problem = text("Capture recovery is pending. Original files are retained.", "Récupération en attente. Les originaux sont conservés.", "الاستعادة معلقة. الأصول محفوظة."); if (imported.isNotEmpty()) { current = imported.last(); page = null; notice = text("Page saved", "Page enregistrée", "تم حفظ الصفحة") } } }
    fun edit(p: ScanPage) = work { store.edit(p); main.post { notice = text("Changes saved · original kept", "Modifications enregistrées · original conservé", "تم حفظ التعديلات · الأصل محفوظ") } }
    fun export(doc: ScanDoc, pages: List<ScanPage>, edge: Int, pdf: Boolean) = work { val created = if (pdf) Exporter.pdf(store, doc, pages, edge) else Exporter.jpeg(store, doc, pages, edge); main.post { artifact = created; notice = text("Export ready", "Export prêt", "التصدير جاهز") } }
    /**
     * A backup that fails part way has its file deleted before the error is passed on.
     */
    fun backup(ids: Set<String>? = null, onReady: (File) -> Unit) = work { val dir = File(getApplication<Application>().cacheDir, "exports").also { it.mkdirs() }; val file = File(dir, "fieldscan-" + uid() + ".fieldscan"); try { store.backup(file, ids) } catch (error: Exception) { file.delete(); throw error }; main.post { onReady(file) } }
    fun restore(uri: Uri) = work { val copies = requireNotNull(openInput(uri)).use { store.restore(it) }; main.post { notice = text("Restored $copies document(s) as new copies", "$copies document(s) restauré(s) en nouvelles copies", "تمت استعادة $copies مستند كنسخ جديدة") } }
    // Writes the file, then re-reads the destination and compares its hash with the source
    fun saveFile(file: File, uri: Uri) = work { activeOutput = requireNotNull(getApplication<Application>().contentResolver.openOutputStream(uri, "wt")); activeOutput!!.use { output -> file.inputStream().use { copyChecked(it, output) }; output.flush() }; val expected = sha(file); val digest = MessageDigest.getInstance("SHA-256"); requireNotNull(openInput(uri)).use { input -> val buffer = ByteArray(1 shl 16); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }; if (digest.digest().joinToString("") { "%02x".format(it) } != expected) throw IllegalArgumentException("Destination verification failed; choose a different location"); main.post { notice = text("Saved to chosen location · verified", "Enregistré à l’emplacement choisi · vérifié", "تم الحفظ في الموقع المختار · تم التحقق") } }
}
