package ma.solutions99.fieldscan

// All pages share the same (null) content type.
class DocumentScreenItemContentType(
    private val items: List<ScanPage>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i, even though the result is always null.
        items[i]
        return null
    }
}
