/*
 * Connects Android result launchers for the image picker, backup restore, save-as, the camera
 * screen and the camera permission to one shared FieldModel, and passes the Compose App the
 * callbacks that start them. Results arrive after the launcher returns, possibly in a recreated
 * activity, so the pending import target, the page id to replace and the file to save are kept in
 * fields and round-trip through the saved-state bundle with the current document and page. Each
 * result is handed back to the model, and status messages are set as notice or problem through
 * model.text in three languages.
 */
package ma.solutions99.fieldscan

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File

class MainActivity : ComponentActivity() {
    private lateinit var model: FieldModel
    private var importTarget: String? = null
    private var replaceTarget: String? = null
    private var saveSource: File? = null

    private val images = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The page id is searched across the pages of every document; if nothing matches,
            // replace is null and the import goes ahead without replacing anything.
            val replace = replaceTarget?.let { id ->
                model.documents.flatMap { it.pages }.firstOrNull { it.id == id }
            }
            model.import(uris, importTarget, replace)
        }
        // Cleared even when the picker returns nothing, so a later plain import cannot replace a
        // stale page; importTarget is left as it was.
        replaceTarget = null
    }
    private val restore = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.restore(uri)
    }
    private val save = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val source = saveSource
        val target = result.data?.data
        // Saving needs an OK result, a destination URI and a source file that still exists; any
        // other outcome only posts the cancelled notice.
        if (result.resultCode == RESULT_OK && source?.exists() == true && target != null) {
            model.saveFile(source, target)
        } else {
            model.notice = model.text(
                "Save cancelled · document kept",
                "Enregistrement annulé · document conservé",
                "تم إلغاء الحفظ · المستند محفوظ",
            )
        }
    }
    /**
     * The returned result is ignored, and model.recovered() runs on every return from the capture
     * screen.
     */
    private val camera = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { model.recovered() }
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startCamera()
        else model.problem = model.text(
            "Camera permission was declined. You can still import images.",
            "Accès à la caméra refusé. L’import d’images reste disponible.",
            "لم يتم السماح بالكاميرا. يمكنك استيراد الصور.",
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // The provider returns the same FieldModel across configuration changes, and the bundle
        // values below are then written into it.
        model = ViewModelProvider(this)[FieldModel::class.java]
        savedInstanceState?.let {
            model.current = it.getString("doc"); model.page = it.getString("page")
            importTarget = it.getString("importTarget"); replaceTarget = it.getString("replaceTarget")
            saveSource = it.getString("saveSource")?.let(::File)
        }
        setContent { FieldScanTheme(model) { App(model, ::importImages, ::capture, ::saveAs, ::share) { restore.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) } } }
    }

    override fun onResume() {
        super.onResume()
        if (::model.isInitialized) model.updates.check()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("doc", model.current); out.putString("page", model.page)
        out.putString("importTarget", importTarget); out.putString("replaceTarget", replaceTarget)
        // The save source is stored as a path and rebuilt into a File when the activity is
        // recreated.
        out.putString("saveSource", saveSource?.path); super.onSaveInstanceState(out)
    }

    fun importImages(target: String?, replace: String?) {
        importTarget = target; replaceTarget = replace
        images.launch(arrayOf("image/jpeg", "image/png", "image/webp"))
    }

    fun capture() {
        // Without the permission, the request result starts the camera only if the user grants it.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    /**
     * The capture screen receives the current document id and the language as extras.
     */
    private fun startCamera() = camera.launch(
        Intent(this, CaptureActivity::class.java)
            .putExtra("doc", model.current).putExtra("language", model.language),
    )

    fun saveAs(file: File, mime: String, name: String) {
        // This is set before launching because the save callback reads it to find the file to
        // copy.
        saveSource = file
        save.launch(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime).putExtra(Intent.EXTRA_TITLE, name),
        )
    }

    fun share(artifact: ExportArtifact) {
        // The authority must match a FileProvider declared under the package name plus ".files".
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", artifact.file)
        val intent = Intent(Intent.ACTION_SEND).setType(artifact.mime)
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Read grants apply to URIs in data and clipData but not to extras, so the stream URI is
        // also set as clip data.
        intent.clipData = ClipData.newUri(contentResolver, "FieldScan export", uri)
        try {
            startActivity(Intent.createChooser(intent, model.text("Share export", "Partager l’export", "مشاركة الملف")))
            model.notice = model.text("Share sheet opened", "Options de partage ouvertes", "تم فتح خيارات المشاركة")
        } catch (e: ActivityNotFoundException) {
            model.problem = model.text(
                "No sharing app is available", "Aucune application de partage disponible",
                "لا يوجد تطبيق للمشاركة",
            )
        }
    }
}
