/*
 * Supplies the label content for an order line's two chips: the discount, formatted by qty into a
 * string resource, and the comment text, kept to a single line.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Discount chip and comment text of an order line row.
@Composable
internal fun LineRowDiscountChip(entity: OrderLineEntity) {
    // The discount uses the same qty formatter that the row uses for quantities.
    Text(
        text = stringResource(
            R.string.order_line_discount_chip,
            qty(entity.discount),
        ),
    )
}

@Composable
internal fun LineRowCommentText(entity: OrderLineEntity) {
    // A blank or whitespace-only comment shows the add-comment prompt instead, so the row never
    // renders an empty line of text.
    Text(
        text = entity.comment.ifBlank { stringResource(R.string.order_line_comment_add) },
        maxLines = 1,
    )
}
