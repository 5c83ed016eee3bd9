/*
 * Places ink strokes in a rectangle on one page, grouping points per stroke.
 */
package ma.solutions99.fieldscan

data class SignaturePlacement(val page: Int, val x: Float, val y: Float, val width: Float, val height: Float, val strokes: List<List<InkPoint>>)
