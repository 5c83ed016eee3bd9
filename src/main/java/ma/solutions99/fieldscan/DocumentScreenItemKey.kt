/*
 * Turns an (index, page) key function into an index-only one using items[i].
 */
package ma.solutions99.fieldscan

class DocumentScreenItemKey(
    private val key: (Int, ScanPage) -> Any,
    private val items: List<ScanPage>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
