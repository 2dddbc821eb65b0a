/*
 * Renders one order line as a column: a name row with an optional remove button, a
 * quantity-by-price row ending in the line total, a stock warning, an optional return limit, and
 * the discount and comment chips. The row keeps no state of its own. Every change leaves through
 * the four callbacks, so an edit appears only after the caller passes in an updated entity.
 * editable chooses between the input control and plain text and enables the chips, while isReturn
 * chooses between the return limit and the chips.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One order line. editable and isReturn are separate flags, so a line can be both.
 */
@Composable
internal fun LineRow(
    entity: OrderLineEntity,
    editable: Boolean,
    stock: Double,
    stockLow: Boolean,
    isReturn: Boolean,
    onQuantityChange: (Double) -> Unit,
    onDiscount: () -> Unit,
    onComment: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the name the leftover width, keeping the remove button at the end.
            Text(entity.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // A read-only row has no remove button, so the name takes the whole width.
            if (editable) {
                IconButton(onClick = onRemove) {
                    Icon(Icons.Default.Remove, contentDescription = stringResource(R.string.remove_line))
                }
            }
        }
        // Quantity × price = total.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (editable) {
                // The shown value always comes from entity.quant, so a change sent through
                // onQuantityChange stays invisible until the caller supplies an updated entity.
                QuantityControl(entity.quant, onQuantityChange)
            } else {
                Text(qty(entity.quant), fontWeight = FontWeight.Bold)
            }
            // Only the unit price is shown here, with no discount applied to it or to the total
            // beside it.
            Text("× ${money(entity.price)}", style = MaterialTheme.typography.bodyMedium)
            // The total is recomputed on each render from quant and price, e.g. 2.5 × 4.0 shows
            // 10.0; weight(1f) with End alignment pins it to the right edge.
            Text(money(entity.quant * entity.price), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
        }
        // Both stock and stockLow are passed on unchanged, and the row itself makes no stock
        // comparison.
        StockWarning(stock, stockLow)
        // The return limit shows only on return lines, and a maxQuant of zero or less hides it.
        if (isReturn && entity.maxQuant > 0) {
            Text(
                stringResource(R.string.return_max, qty(entity.maxQuant)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Two context actions, shown only while the line is not a return.
        if (!isReturn) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // On a read-only row the discount chip stays visible but disabled, so its label
                // still shows the current discount.
                AssistChip(onClick = onDiscount, label = { LineRowDiscountChip(entity) }, enabled = editable)
                // A read-only row keeps the comment chip clickable while a comment exists, so it
                // can still be opened. The check is isNotEmpty, so a whitespace-only comment also
                // enables the chip even though its label shows the add prompt.
                AssistChip(
                    onClick = onComment,
                    label = { LineRowCommentText(entity) },
                    enabled = editable || entity.comment.isNotEmpty(),
                )
            }
        }
    }
}
