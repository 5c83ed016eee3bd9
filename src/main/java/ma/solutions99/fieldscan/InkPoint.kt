package ma.solutions99.fieldscan

/**
 * One point of a signature stroke, as fractions 0..1 of the signature box.
 */
data class InkPoint(val x: Float, val y: Float)
