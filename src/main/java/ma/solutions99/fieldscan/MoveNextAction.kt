/*
 * Callback that calls the store's move for its page with a step of 1.
 */
package ma.solutions99.fieldscan

class MoveNextAction(
    private val model: FieldModel,
    private val page: ScanPage
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    private fun perform() {
        model.store.move(page, 1)
    }
}
