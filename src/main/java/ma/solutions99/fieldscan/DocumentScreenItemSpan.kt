/*
 * Wraps an (index, page) span lambda into the (scope, index) form, fetching items[i] and passing
 * scope through as the lambda's receiver.
 */
package ma.solutions99.fieldscan

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class DocumentScreenItemSpan(
    private val span: LazyGridItemSpanScope.(Int, ScanPage) -> GridItemSpan,
    private val items: List<ScanPage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = span(scope, i, items[i])
}
