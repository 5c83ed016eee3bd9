/*
 * Renders a preview of the selected page of a PDF input; on any failure it stores a message in the
 * model and returns null instead of throwing.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPdfPreview(input: PdfInput, page: MutableIntState, model: FieldModel): Bitmap? {
    return try {
        PdfTools.preview(input.file, page.intValue)
    } catch (e: Throwable) {
        // Switches to the main dispatcher before writing the model's problem text.
        withContext(Dispatchers.Main) {
            model.problem = "Could not preview this PDF. Choose another file."
        }
        null
    }
}
