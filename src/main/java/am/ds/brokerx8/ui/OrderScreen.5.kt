package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRepository
import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderScreen(
    orderId: String,
    repository: OrderRepository,
    onBack: () -> Unit,
    onAddItem: () -> Unit,
    onEditItem: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val localCurrency = LocalCurrency.current
    // Until the first emission, the order is null. That makes isEditable false, keeps the menu
    // empty and blocks the delete and send dialogs.
    val order by repository.observeOrder(orderId).collectAsState(initial = null)
    val total by repository.observeOrderLineTotal(orderId).collectAsState(initial = 0.0)
    val lines by repository.observeOrderLines(orderId).collectAsState(initial = emptyList())
    val pendingCount by repository.observeOrderPendingCount(orderId).collectAsState(initial = 0)
    var confirmVisible by remember { mutableStateOf(false) }
    var deleteConfirmVisible by remember { mutableStateOf(false) }
    var duplicateConfirmVisible by remember { mutableStateOf(false) }
    var exportConfirmVisible by remember { mutableStateOf(false) }
    var editVisible by remember { mutableStateOf(false) }
    var pickerVisible by remember { mutableStateOf(false) }
    var pendingAction by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var pendingLine by remember { mutableStateOf<OrderLineEntity?>(null) }
    var selectedLine by remember { mutableStateOf<OrderLineEntity?>(null) }
    var localizeTrigger by remember { mutableStateOf(0) }
    // Only the "started" state allows edits. This one flag gates the add button, the edit and
    // add-item buttons, and the editable swipe branch.
    val isEditable = order?.state == "started"

    // The price dialog is shown while a line is selected. The navigator callback clears the
    // selection first and writes only for a non-null price, so null acts as cancel.
    selectedLine?.let { line ->
        val nav = rememberNavigator(onEditItem = { price ->
            selectedLine = null
            if (price != null) {
                scope.launch { repository.updateLinePrice(orderId, line, price) }
            }
        })
        // Keyed on the line id, so the editor is seeded with the current price once per selected
        // line and is not reset on recomposition.
        LaunchedEffect(line.id) { nav.clearAndShow(line.itemPrice) }
        PriceEditDialog(
            itemName = line.itemName,
            currentPrice = line.itemPrice,
            nav = nav,
            dismiss = { selectedLine = null },
        )
    }

    pendingLine?.let { line ->
        val nav = rememberNavigator(onEditItem = { quantity ->
            pendingLine = null
            if (quantity != null) {
                scope.launch { repository.updateLineQuantity(orderId, line, quantity) }
            }
        })
        // The quantity editor starts empty rather than prefilled with the current quantity.
        LaunchedEffect(line.id) { nav.clear() }
        QuantityEditDialog(
            itemName = line.itemName,
            nav = nav,
            dismiss = { pendingLine = null },
        )
    }

    if (editVisible) {
        EditOrderDialog(
            partnerId = order?.partnerId,
            onDismiss = { editVisible = false },
            onSubmit = { partnerId, deliveryDate ->
                editVisible = false
                scope.launch {
                    // The dialog closes before the update is queued, so a slow queue call does not
                    // keep it on screen.
                    repository.queueUpdateOrder(orderId, partnerId, deliveryDate)
                }
            },
        )
    }

    // The picker does not write anything itself. It only records the chosen item and quantity, and
    // the effect below performs the insert.
    if (pickerVisible) {
        ItemPickerDialog(
            excludeOrderId = orderId,
            cancelDraftId = orderId,
            onDismiss = { pickerVisible = false },
            onSelect = { item, quantity ->
                pickerVisible = false
                pendingAction = item.id to quantity
            },
        )
    }

    if (deleteConfirmVisible) {
        // The delete dialog needs the loaded order because its message changes for an order that
        // was already sent.
        order?.let { current ->
            AlertDialog(
                onDismissRequest = { deleteConfirmVisible = false },
                title = { Text(stringResource(R.string.nav_delete_order)) },
                text = {
                    Text(
                        stringResource(
                            if (current.state == "sent") R.string.order_delete_sent
                            else R.string.order_delete_unsent
                        )
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        deleteConfirmVisible = false
                        scope.launch { deleteOrder(repository, orderId, onBack) }
                    }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { deleteConfirmVisible = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
            )
        }
    }

    if (duplicateConfirmVisible) {
        AlertDialog(
            onDismissRequest = { duplicateConfirmVisible = false },
            title = { Text(stringResource(R.string.order_duplicate)) },
            text = { Text(stringResource(R.string.order_duplicate_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    duplicateConfirmVisible = false
                    scope.launch { repository.duplicateOrder(orderId) }
                }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { duplicateConfirmVisible = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }

    if (exportConfirmVisible) {
        AlertDialog(
            onDismissRequest = { exportConfirmVisible = false },
            title = { Text(stringResource(R.string.order_export)) },
            text = { Text(stringResource(R.string.order_export_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    exportConfirmVisible = false
                    scope.launch { repository.exportOrder(orderId) }
                }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { exportConfirmVisible = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }

    pendingAction?.let { action ->
        val (itemId, quantity) = action
        // Keyed on item and quantity, so the insert runs once per selection; picking the same item
        // with the same quantity while it is still pending does not start a second insert.
        LaunchedEffect(itemId, quantity) {
            // The new line is written first and its returned id is queued afterwards, so the
            // background queue never gets an id that has not been stored yet.
            val sendId = repository.addNewLine(orderId, itemId, quantity)
            // Clearing the pending pair removes this effect at the next recomposition. Nothing
            // after this line suspends, so the trigger bump and the background queue call still
            // finish before that happens.
            pendingAction = null
            localizeTrigger++
            repository.queueInBackground(listOf(sendId))
        }
    }

    // Confirming queues the whole order id and leaves the screen at once, without waiting for the
    // send to finish.
    if (confirmVisible) {
        order?.let { current ->
            AlertDialog(
                onDismissRequest = { confirmVisible = false },
                title = { Text(stringResource(R.string.order_send_title)) },
                text = {
                    Column {
                        Text(
                            "${current.partnerName}\n" +
                                stringResource(R.string.orders_lines, lines.size) +
                                " · " + money(total),
                        )
                        // The shortfall warning appears here and under the totals whenever any
                        // line still needs sending, so the user sees it before confirming.
                        if (pendingCount > 0) {
                            Text(
                                stringResource(R.string.order_send_short, pendingCount),
                                modifier = Modifier.padding(top = 8.dp),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        confirmVisible = false
                        repository.queueInBackground(listOf(orderId))
                        onBack()
                    }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmVisible = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
            )
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(
                            R.string.orders_title_format,
                            order?.state?.let { stateLabel(it) }.orEmpty(),
                            order?.name.orEmpty(),
                        ),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
                actions = {
                    var menuExpanded by remember { mutableStateOf(false) }
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Duplicate is offered only for started orders. Export and delete are
                        // available in every state.
                        order?.let { current ->
                            if (current.state == "started") {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.order_duplicate)) },
                                    onClick = { menuExpanded = false; duplicateConfirmVisible = true },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.order_export)) },
                                onClick = { menuExpanded = false; exportConfirmVisible = true },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.nav_delete_order)) },
                                onClick = { menuExpanded = false; deleteConfirmVisible = true },
                            )
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            if (isEditable) {
                FloatingActionButton(onClick = onAddItem) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.nav_add_item))
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // Uses the same currency formatting as each line row, so the header total matches the
            // per-line figures.
            Text(
                stringResource(
                    R.string.orders_partner_total_format,
                    order?.partnerName.orEmpty(),
                    total.format2(localCurrency),
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            if (pendingCount > 0) {
                Text(
                    stringResource(R.string.order_send_short, pendingCount),
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Button(onClick = onBack) { Text(stringResource(R.string.back_to_orders)) }
                if (isEditable) {
                    Button(onClick = { editVisible = true }, modifier = Modifier.padding(start = 8.dp)) { Text("✎") }
                    Button(onClick = { pickerVisible = true }, modifier = Modifier.padding(start = 8.dp)) { Text(stringResource(R.string.nav_add_item)) }
                }
            }
            if (lines.isEmpty()) {
                Text(stringResource(R.string.transactions_empty), modifier = Modifier.padding(top = 12.dp))
            } else {
                LazyColumn(modifier = Modifier.padding(top = 8.dp)) {
                    // Lines are keyed by item id, and Compose needs unique keys, so an order must
                    // never hold two lines with the same item.
                    items(lines, key = { it.itemId }) { line ->
                        val needsSend = line.needsSend
                        // Branch order matters. A line that still needs sending is checked before
                        // editability or cancellation. Only an editable order gets delete,
                        // price-edit and quantity actions. A non-editable unsent line can only be
                        // swiped right, which opens the send confirmation.
                        when {
                            needsSend && isEditable -> SwipeableLayout(
                                itemCode = line.itemCode,
                                onSync = { selectedLine = line },
                                onDelete = { scope.launch { repository.deleteLine(line.id) } },
                                enabledSwipeLeft = true,
                                enabledSwipeRight = true,
                            ) {
                                // Tapping the row does nothing. Only the quantity text opens the
                                // quantity dialog, and only in this branch, because the other
                                // branches leave onQuantity at its empty default.
                                LineRow(line = line, onClick = {}, onQuantity = { pendingLine = line })
                            }
                            needsSend -> SwipeableLayout(
                                itemCode = line.itemCode,
                                onBackground = { confirmVisible = true },
                                enabledSwipeLeft = false,
                                enabledSwipeRight = true,
                            ) {
                                LineRow(line = line, onClick = {})
                            }
                            // Lines already sent in an editable order get the resend swipe, unless
                            // they are canceled. Canceled lines and everything left over fall
                            // through to a plain row.
                            isEditable && !line.canceled -> ResendSwipe(
                                repository = repository,
                                lineId = line.id,
                                itemCode = line.itemCode,
                                onBack = onBack,
                            )
                            else -> LineRow(line = line, onClick = {})
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any state other than "sent", including unknown ones, is labeled as started.
 */
private fun stateLabel(state: String): Int = if (state == "sent") R.string.state_sent else R.string.state_started

@Composable
internal fun LineRow(
    line: OrderLineEntity,
    onClick: () -> Unit,
    onQuantity: () -> Unit = {},
) {
    val localCurrency = LocalCurrency.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    ) {
        val lineTotal = line.subtotal.format2(localCurrency)
        // The separator is added in every case, including when no state label applies. needsSend
        // wins over canceled when both are set.
        val stateSuffix = " · " + when {
            line.needsSend -> stringResource(R.string.line_state_new)
            line.canceled -> stringResource(R.string.line_state_canceled)
            line.state == "sent" -> stringResource(R.string.line_state_sent)
            else -> ""
        }
        Text(
            stringResource(
                R.string.order_line_format,
                line.itemName,
                line.itemPrice.format2(localCurrency),
                line.itemTax.tax2(),
                lineTotal,
                stateSuffix,
            ),
        )
        Text(
            stringResource(R.string.quantity_summary, line.quantity),
            modifier = Modifier.clickable(onClick = onQuantity),
        )
        // Barcode labels are drawn only for a non-blank barcode; null and whitespace-only values
        // are skipped.
        if (!line.barcode.isNullOrBlank()) {
            BarcodeLabelsDisplay(
                barcode = line.barcode,
                links = line.barcodeLinks,
                quantity = line.quantity,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
