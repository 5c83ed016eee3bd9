/*
 * Callback that makes its page the model's current one by assigning the page's id.
 */
package ma.solutions99.fieldscan

class SelectPageAction(
    private val model: FieldModel,
    private val page: ScanPage
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    private fun perform() {
        model.page = page.id
    }
}
