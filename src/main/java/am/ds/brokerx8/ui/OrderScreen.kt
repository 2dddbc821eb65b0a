package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderLocation
import am.ds.brokerx8.data.OrderRules
import am.ds.brokerx8.data.db.OrderEntity
import am.ds.brokerx8.data.db.OrderLineEntity

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/*
 * The order screen: it resolves the order, its lines, partner credit and stock from the
 * local database, keeps the dialog and notice state, and lays out the scaffold with its
 * top bar, bottom bar and content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderScreen(
    uuid: String,
    onBack: () -> Unit,
    onAddItems: () -> Unit,
    onChangePartner: () -> Unit,
    onRepeated: (String) -> Unit,
) {
    val ctx: Context = LocalContext.current
    val app = ctx.applicationContext as BrokerApp
    val repo = app.orders
    val scope = rememberCoroutineScope()

    // The query flow is kept per uuid. Without remember, every recomposition would build a new
    // flow and restart collection.
    val order by remember(uuid) { app.db.orders().order(uuid) }.collectAsStateWithLifecycle(initialValue = null)
    val linesState = remember(uuid) { app.db.orders().lines(uuid) }.collectAsStateWithLifecycle(initialValue = emptyList())
    val lines by linesState

    val user = app.prefs.user
    val settings = user?.settings
    val rate = app.prefs.currencyRate

    // Dialog and notice flags live only in this composition. They are not kept across activity
    // recreation.
    var warned by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var repeating by remember { mutableStateOf(false) }
    val reportedState = remember { mutableStateOf<Pair<String, Int>?>(null) }
    var reported by reportedState
    val repeatErrorState = remember { mutableStateOf(false) }
    var repeatError by repeatErrorState
    val discountState = remember { mutableStateOf<OrderLineEntity?>(null) }
    var discountLine by discountState
    val commentState = remember { mutableStateOf<OrderLineEntity?>(null) }
    var commentLine by commentState
    val debtState = remember { mutableStateOf<Double?>(null) }
    var debt by debtState

    // System back does the same as the top bar arrow.
    BackHandler(onBack = onBack)

    // Until the database emits the order, the screen draws nothing, including the scaffold and
    // dialogs. After a switch to another uuid (a repeat, a refusal's Open) the state still holds the
    // previous order until the new one loads: its fields are not shown under the new uuid.
    val current = order?.takeIf { it.uuid == uuid } ?: return
    // Only draft and failed orders can be edited. Every other state is read-only and offers repeat
    // instead of delete.
    val editable = current.state == "draft" || current.state == "failed"
    // This is the sum of quantity times price. For example, 2 × 10.0 + 1 × 5.5 gives 25.5.
    val total = lines.sumOf { it.quant * it.price }
    val sdf = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT) }

    // Stock is hidden only when showStock is explicitly false. With no user, no settings or no
    // value, it is shown.
    val stockOn = settings?.showStock != false
    val stock = remember(uuid) { app.db.sync().stockOfOrder(uuid) }.collectAsStateWithLifecycle(initialValue = emptyList())
    val unsent = rememberUnsent()
    val ret = current.kind == "return"
    // The lambda reads stock.value when it is called, so new stock rows reach it without
    // rebuilding it. Editable non-return orders ship the quantity less what the item's availability
    // falls short by, using the first stock row for the same item. All other orders show the full
    // ordered quantity.
    val shipLine = remember(editable, ret, stock, unsent) {
        { l: OrderLineEntity ->
            if (editable && !ret) stock.value.firstOrNull { s -> s.itemId == l.itemId }
                .let { s -> (l.quant - availability(s?.quant, s?.reserved, unsent[l.itemId]).shortBy).coerceAtLeast(0.0) }
            else l.quant
        }
    }
    // Lines with something to ship.
    val shipped = lines.count { shipLine(it) > 0.0 }

    // Keyed by partner id, so the credit query switches when the partner changes.
    val credit by remember(current.partnerId) { app.db.orders().credit(current.partnerId) }.collectAsStateWithLifecycle(initialValue = null)
    // The credit limit is enforced only while the order is editable and is not a return.
    val overLimit = editable && !ret && credit?.over == true

    val terms by remember(uuid) { app.db.orders().groupsOf(uuid) }.collectAsStateWithLifecycle(initialValue = emptyList())
    val partner by remember(current.partnerId) { app.db.catalog().partner(current.partnerId) }.collectAsStateWithLifecycle(initialValue = null)
    // A non-null result means an order-rules problem. It is only checked for editable non-return
    // orders. The stopOnOverdue flag from the current user is passed in.
    val problem = if (editable && !ret) partner?.let { p -> OrderRules.check(p, terms, app.prefs.user?.stopOnOverdue == true) } else null

    // This runs again whenever editable changes, and warms up only when it becomes true.
    LaunchedEffect(editable) { if (editable) OrderLocation.warmUp(app) }

    // The partner's current debt, only when the settings show it.
    LaunchedEffect(current.partnerId) { debt = if (settings?.showDebt == true) app.db.catalog().partnerNow(current.partnerId)?.debt else null }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(if (ret) R.string.order_return_title else R.string.order_title),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.nav_up)) }
                },
                actions = {
                    IconButton(onClick = { scope.launch { shareOrderExcel(ctx, app, current, linesState) } }, content = OrderScreenSingletons.shareIcon)
                    if (editable) {
                        IconButton(onClick = { confirm = true }) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.draft_delete))
                        }
                    } else {
                        IconButton(onClick = { repeating = true }) {
                            Icon(Icons.Filled.Replay, contentDescription = stringResource(R.string.order_repeat))
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (editable) {
                // Sending is held over the credit limit or an order-rules problem.
                val blocked = overLimit || problem != null
                Surface(shadowElevation = 8.dp, tonalElevation = 4.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp, 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(money(total), style = MaterialTheme.typography.titleMedium)
                            // The approximate converted amount appears only when amd returns
                            // text, that is when there is a rate.
                            amd(total, rate)?.let {
                                Text("≈ $it", style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            problem?.let {
                                Text(
                                    termsProblemText(it),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        TextButton(onClick = onAddItems) { Text(stringResource(R.string.draft_add_items)) }
                        // An order with no lines, over the credit limit or with an order-rules
                        // problem can't be sent.
                        Button(onClick = { warned = true }, enabled = lines.isNotEmpty() && !blocked) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
                            Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                            // The "on hold" label appears only when the credit limit alone blocks
                            // sending. When there is an order-rules problem, the normal label
                            // stays and termsProblemText shows the reason above.
                            Text(stringResource(if (blocked && problem == null) R.string.order_send_on_hold else R.string.order_send))
                        }
                    }
                }
            }
        },
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).imePadding().fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            orderListContent(
                entity = current, dateFormat = sdf, editable = editable, orderId = uuid, scope = scope,
                repository = repo, isReturn = ret, onChangePartner = onChangePartner, debt = debtState, lines = linesState,
                shortOf = { l -> l.quant - shipLine(l) }, showStock = stockOn,
                editDiscount = discountState, editComment = commentState,
            )
        }
    }
    // The dialog works on the line captured at tap time. It closes before the save is launched.
    discountLine?.let { l ->
        NumberDialog(
            title = stringResource(R.string.order_line_discount),
            initial = if (l.discount > 0) qty(l.discount) else "",
            label = stringResource(R.string.order_line_discount_hint),
            onDone = { p -> discountLine = null; if (p != null) scope.launch { orderLineDiscountUpdate(repo, uuid, l, p) } },
        )
    }
    commentLine?.let { l ->
        TextDialog(
            title = stringResource(R.string.order_line_comment),
            initial = l.comment,
            maxLength = 100,
            onDone = { c -> commentLine = null; if (c != null) scope.launch { orderLineCommentUpdate(repo, uuid, l, c) } },
        )
    }
    if (warned) {
        AlertDialog(
            onDismissRequest = { warned = false },
            confirmButton = {
                TextButton(
                    onClick = { warned = false; repo.queueInBackground(listOf(uuid)); onBack() },
                ) { Text(stringResource(R.string.order_send)) }
            },
            dismissButton = { TextButton(onClick = { warned = false }) { Text(stringResource(R.string.draft_cancel)) } },
            title = { Text(stringResource(R.string.order_confirm)) },
            text = {
                Column {
                    Text(
                        describeOrder(current, total),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // This counts the lines with nothing to ship. For example, with 5 lines of
                    // which 3 can ship, the dialog warns about 2.
                    if (lines.size != shipped) {
                        Text(
                            stringResource(R.string.order_lines_out_of_stock, lines.size - shipped),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }
    if (repeating) {
        AlertDialog(
            onDismissRequest = { repeating = false },
            confirmButton = {
                TextButton(onClick = {
                    repeating = false
                    scope.launch {
                        // A null result means the repeat failed and shows the error dialog. With no
                        // dropped lines the new draft opens at once; otherwise the pair's uuid and
                        // dropped count go to RepeatedNotice.
                        repeatOrderTask(repo, uuid, onRepeated, repeatErrorState, reportedState)
                    }
                }) { Text(stringResource(R.string.order_repeat)) }
            },
            dismissButton = { TextButton(onClick = { repeating = false }) { Text(stringResource(R.string.draft_cancel)) } },
            title = { Text(stringResource(R.string.order_repeat)) },
            text = { Text(stringResource(R.string.order_repeat_confirm)) },
        )
    }
    // The notice hands the new draft's uuid to onRepeated, then clears itself so it appears once.
    reported?.let { (draftUuid, dropped) ->
        RepeatedNotice(dropped) { onRepeated(draftUuid); reported = null }
    }
    if (repeatError) {
        AlertDialog(
            onDismissRequest = { repeatError = false },
            confirmButton = { TextButton(onClick = { repeatError = false }) { Text(stringResource(android.R.string.ok)) } },
            text = { Text(stringResource(R.string.order_repeat_failed)) },
        )
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { confirm = false; scope.launch { deleteOrderTask(repo, uuid, onBack) } }) { Text(stringResource(R.string.draft_delete)) } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.draft_cancel)) } },
            title = { Text(stringResource(R.string.draft_delete_confirm)) },
            text = { Text(stringResource(R.string.draft_delete_text, current.partnerName)) },
        )
    }
}

/** One line for the send confirmation: the partner and the order total. */
private fun describeOrder(order: OrderEntity, total: Double): String = "${order.partnerName} · ${money(total)}"

/** Tells how many lines of the repeated order were dropped; confirming opens the new draft. */
@Composable
private fun RepeatedNotice(count: Int, onDone: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text(stringResource(android.R.string.ok)) } },
        text = { Text(stringResource(R.string.order_repeat_dropped, count)) },
    )
}
