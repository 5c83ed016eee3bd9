/*
 * Immutable record of a scanned document, its timestamps and its pages.
 */
package ma.solutions99.fieldscan

data class ScanDoc(val id: String, val title: String, val folder: String, val created: Long, val updated: Long, val trashed: Long, val pages: List<ScanPage>)
