/*
 * Holds an exported file with its MIME type, page count and title.
 */
package ma.solutions99.fieldscan

import java.io.File

data class ExportArtifact(
    val file: File,
    val mime: String,
    val pages: Int,
    val title: String,
)
