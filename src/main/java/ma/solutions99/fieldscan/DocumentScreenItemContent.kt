/*
 * Draws one page tile of a document grid. The tile is a white rounded card, and clicking it runs
 * SelectPageAction for that page. Inside, the page image sits above a row holding a 1-based page
 * label and up/down move buttons. The index i picks the page from items and also decides which
 * move buttons are enabled, checked against doc.pages. Both buttons are also disabled while the
 * document is trashed or the model is busy.
 */
package ma.solutions99.fieldscan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class DocumentScreenItemContent(
    private val items: List<ScanPage>,
    private val model: FieldModel,
    private val doc: ScanDoc,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or this list access throws before anything is drawn.
        val page = items[i]

        Card(
            onClick = SelectPageAction(model, page),
            shape = RoundedCornerShape(20.dp),
            colors =
                CardDefaults.cardColors(
                    containerColor = Color.White,
                ),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .padding(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                PageImage(
                    model.store,
                    page,
                    Modifier.fillMaxSize(),
                    650,
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label is 1-based, so index 0 shows Page 1, and the same number goes into the
                // English, French and Arabic strings.
                Text(
                    model.text("Page ${i + 1}", "Page ${i + 1}", "صفحة ${i + 1}"),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Up is disabled for the first tile, since i = 0 has no earlier position.
                Tool(
                    Glyph.ArrowUpward,
                    model.text("Move page up", "Monter la page", "تقديم الصفحة"),
                    (i > 0) && (doc.trashed == 0L) && !model.busy,
                    MovePreviousWorkAction(model, page),
                )
                // Down is disabled when i equals doc.pages.lastIndex, for example i = 2 with three
                // pages.
                Tool(
                    Glyph.ArrowDownward,
                    model.text("Move page down", "Descendre la page", "تأخير الصفحة"),
                    (i < doc.pages.lastIndex) && (doc.trashed == 0L) && !model.busy,
                    MoveNextWorkAction(model, page),
                )
            }
        }
    }
}
