/*
 * Callback that passes a MovePreviousAction for its page to the model's work method, rather than
 * moving directly.
 */
package ma.solutions99.fieldscan

class MovePreviousWorkAction(
    private val model: FieldModel,
    private val page: ScanPage
) : () -> Unit {

    override fun invoke() {
        perform()
    }

    private fun perform() {
        model.work(MovePreviousAction(model, page))
    }
}
