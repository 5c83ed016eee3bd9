/*
 * Page record defaulting to no rotation, color mode and full-page corners.
 */
package ma.solutions99.fieldscan

data class ScanPage(val id: String, val doc: String, val source: String, val position: Int, val rotation: Int = 0, val mode: String = "color", val corners: List<Float> = fullCorners)
