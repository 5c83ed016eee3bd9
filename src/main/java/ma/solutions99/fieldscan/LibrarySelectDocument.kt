/*
 * Makes doc the current document and clears any selected page.
 */
package ma.solutions99.fieldscan

class LibrarySelectDocument(
    private val model: FieldModel,
    private val doc: ScanDoc,
) : () -> Unit {
    override fun invoke() {
        model.current = doc.id
        model.page = null
    }
}
