/*
 * Decodes the page's image file from the model's store into a bitmap, passing 1600 to
 * ImageOps.decode.
 */
package ma.solutions99.fieldscan

import android.graphics.Bitmap

suspend fun cropBitmap(model: FieldModel, page: ScanPage): Bitmap {
    val file = model.store.file(page)
    return ImageOps.decode(file, 1600)
}
