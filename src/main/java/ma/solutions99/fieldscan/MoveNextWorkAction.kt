/*
 * Callback that passes a MoveNextAction for its page to the model's work method, rather than
 * moving directly.
 */
package ma.solutions99.fieldscan

class MoveNextWorkAction(
    private val model: FieldModel,
    private val page: ScanPage
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    private fun perform() {
        model.work(MoveNextAction(model, page))
    }
}
