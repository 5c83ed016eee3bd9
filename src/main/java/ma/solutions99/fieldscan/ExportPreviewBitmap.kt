package ma.solutions99.fieldscan

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

// Renders the preview of the selected export page; a failed render yields null.
fun exportPreviewBitmap(
    artifact: ExportArtifact,
    index: MutableIntState,
): suspend CoroutineScope.() -> Bitmap? =
    {
        runCatching {
            // The index is read when the block runs, so the latest selected page is rendered.
            Exporter.preview(artifact, index.intValue)
        }.getOrNull()
    }
