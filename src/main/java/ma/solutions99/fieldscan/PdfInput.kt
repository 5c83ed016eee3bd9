package ma.solutions99.fieldscan

import java.io.File

/** An input document: its file, name, page count and whether it is an image. */
data class PdfInput(
    val file: File,
    val name: String,
    val pages: Int,
    val image: Boolean,
)
