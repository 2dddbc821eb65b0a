/*
 * Builds the order screen as one lazy list: a header with the partner, status, discount, debt and
 * an editable comment, then a placeholder or one row per order line. orderScreenContent only
 * supplies the LazyColumn, and orderListContent fills any LazyListScope, so the same items can go
 * into another list. All state comes from the caller: the lines State, the debt value and the two
 * MutableStates that record which line is having its discount or comment edited. Comment edits
 * write to the repository through the given scope, one launch per accepted keystroke.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRepository
import am.ds.brokerx8.data.db.OrderEntity
import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scaffold insets from padding are applied to the list's bounds, and the 16.dp bottom content
 * padding lets the last line scroll clear of the screen edge instead of resting on it.
 */
@Composable
internal fun orderScreenContent(
    entity: OrderEntity,
    editable: Boolean,
    isReturn: Boolean,
    onChangePartner: () -> Unit,
    dateFormat: SimpleDateFormat,
    orderId: String,
    scope: CoroutineScope,
    repository: OrderRepository,
    lines: State<List<OrderLineEntity>>,
    shortOf: (OrderLineEntity) -> Number,
    showStock: Boolean,
    debt: MutableState<Double?>,
    editDiscount: MutableState<OrderLineEntity?>,
    editComment: MutableState<OrderLineEntity?>,
    padding: PaddingValues,
) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(bottom = 16.dp)) {
        // Every parameter is passed through unchanged, so this composable adds only the scrolling
        // container and its padding.
        orderListContent(
            entity = entity,
            dateFormat = dateFormat,
            editable = editable,
            orderId = orderId,
            scope = scope,
            repository = repository,
            isReturn = isReturn,
            onChangePartner = onChangePartner,
            debt = debt,
            lines = lines,
            shortOf = shortOf,
            showStock = showStock,
            editDiscount = editDiscount,
            editComment = editComment,
        )
    }
}

/**
 * Items are added in a fixed order: the header, then the placeholder when there are no lines, then
 * one item per line.
 */
internal fun LazyListScope.orderListContent(
    entity: OrderEntity,
    dateFormat: SimpleDateFormat,
    editable: Boolean,
    orderId: String,
    scope: CoroutineScope,
    repository: OrderRepository,
    isReturn: Boolean,
    onChangePartner: () -> Unit,
    debt: MutableState<Double?>,
    lines: State<List<OrderLineEntity>>,
    shortOf: (OrderLineEntity) -> Number,
    showStock: Boolean,
    editDiscount: MutableState<OrderLineEntity?>,
    editComment: MutableState<OrderLineEntity?>,
) {
    // The header item has no key or content type, and it is always first, so it is never confused
    // with a keyed line item.
    item {
        orderHeader(entity, dateFormat, editable, orderId, scope, repository, isReturn, onChangePartner, debt)
    }
    // The placeholder is added only when there are no lines, and it follows the header. With zero
    // lines, items() adds nothing.
    if (currentLines(lines).isEmpty()) {
        item {
            // The item scope is passed explicitly because noLinesText is declared with a
            // LazyItemScope receiver.
            OrderScreenSingletons.noLinesText(this)
        }
    }
    // The list is read once here and that one list feeds the count, the key, the content type and
    // the row content. Item index i therefore points to the same line in all four.
    val currentLines = currentLines(lines)
    // Keys must be unique within the list, since Compose rejects duplicate keys. Stable keys also
    // keep each line's item state attached to that line when lines are added or removed.
    items(
        currentLines.size,
        key = OrderScreenItemKey({ it.itemId }, currentLines),
        contentType = OrderScreenItemContentType(OrderScreenItemKeyDefault, currentLines),
    ) { index ->
        OrderScreenItemContent(
            currentLines, editable, shortOf, showStock, isReturn, scope, repository, orderId, editDiscount, editComment,
        )(this, index)
    }
}

/**
 * Draws the padded header block and then a full-width divider, and it is emitted as a single lazy
 * item.
 */
@Composable
internal fun LazyItemScope.orderHeader(
    entity: OrderEntity,
    dateFormat: SimpleDateFormat,
    editable: Boolean,
    orderId: String,
    scope: CoroutineScope,
    repository: OrderRepository,
    isReturn: Boolean,
    onChangePartner: () -> Unit,
    debt: MutableState<Double?>,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name all width the icon does not use, which keeps the
            // change-partner button at the end of the row.
            Text(entity.partnerName, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The partner can be changed only on an editable order that is not a return.
            if (editable && !isReturn) {
                IconButton(onClick = onChangePartner) {
                    OrderScreenSingletons.changePartnerIcon()
                }
            }
        }
        // orderStateText returns a label and a colour together, and the colour is applied to the
        // whole status line.
        val (statusLabel, statusColor) = orderStateText(entity.state, entity.serverState)
        // A null ordnum is dropped, giving "status · № 12 · date" or just "status · date".
        Text(
            listOfNotNull(
                statusLabel,
                entity.ordnum?.let { "№ $it" },
                dateFormat.format(Date(entity.createdAt)),
            ).joinToString(" · "),
            color = statusColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The error line appears only when the entity has one, directly under the status line.
        entity.error?.let { error ->
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // LocationLine receives the editable flag along with the stored coordinates.
        LocationLine(editable, entity.coordinates)
        // The partner discount is formatted with qty and placed into the order_partner_discount
        // string.
        val discount = stringResource(R.string.order_partner_discount, qty(entity.partnerDiscount))
        // A zero or unknown debt is hidden rather than shown as a zero amount.
        val debtValue = debt.value
            ?.takeIf { value -> value != 0.0 }
        // stringResource is called only when a debt is shown, so a hidden debt formats nothing.
        val debtText = debtValue?.let { value ->
            stringResource(R.string.partner_debt, money(value))
        }
        // The discount is always shown, so the joined text reads "discount" or "discount · debt".
        Text(
            listOfNotNull(discount, debtText).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Keyed on orderId only, so switching orders resets the field, while later changes to
        // entity.comment for the same order do not overwrite what is being typed.
        val commentState = remember(orderId) { mutableStateOf(entity.comment) }
        // The field shows this remembered state and not entity.comment, so what appears is the
        // last accepted edit.
        val commentText = commentText(commentState)
        // When editable is false the field is disabled but still shows the comment.
        OutlinedTextField(
            value = commentText,
            onValueChange = { next ->
                onCommentChanged(scope, commentState, repository, orderId, next)
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = editable,
            label = {
                OrderScreenSingletons.commentLabel()
            },
        )
    }
    // The divider sits outside the padded Column, so it runs the full width of the list.
    HorizontalDivider()
}

/**
 * The comment field reads the state only through this helper.
 */
private fun commentText(state: MutableState<String>): String = state.value

/**
 * Both reads of the lines State in orderListContent go through this helper.
 */
private fun currentLines(state: State<List<OrderLineEntity>>): List<OrderLineEntity> = state.value

/**
 * A rejected edit changes neither the field nor the stored comment, so a paste past the limit is
 * dropped whole rather than cut short.
 */
private fun onCommentChanged(
    scope: CoroutineScope,
    state: MutableState<String>,
    repository: OrderRepository,
    orderId: String,
    next: String,
) {
    // Input longer than 300 characters is ignored.
    if (next.length <= 300) {
        // The local state is set before the write is launched, so the field shows the keystroke at
        // once instead of waiting for the repository.
        state.value = next
        // Every accepted edit is saved in full, so each keystroke starts its own write.
        scope.launch { setOrderComment(repository, orderId, next) }
    }
}
