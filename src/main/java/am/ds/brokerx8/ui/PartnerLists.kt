/*
 * Holds the partner screens reached from an order: the return picker, the balance report for a
 * period and the history of orders or returns, together with the shared rows and error handling.
 * Each screen gets BrokerApp from the context and mixes two sources. Local data comes from
 * database flows collected with the lifecycle, and server data comes from suspend calls run in
 * LaunchedEffect through apiCall. apiCall turns a 401 into the session-expired callback and other
 * failures into an error text held in screen state, and a failed call returns null, so the screen
 * keeps what it last loaded. Dialogs in HistoryScreen are driven by MutableStates that are set and
 * cleared in a fixed sequence.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.db.OrderSummary
import am.ds.brokerx8.data.db.PaymentEntity
import am.ds.brokerx8.data.db.PaymentState
import am.ds.brokerx8.data.net.ApiException
import am.ds.brokerx8.data.net.HistoryLine
import am.ds.brokerx8.data.net.HistoryOrder
import am.ds.brokerx8.data.net.PartnerReport
import am.ds.brokerx8.data.net.ReturnableItem
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale

/** One server call of a screen: a 401 ends the session, any other failure gives the text to show.
 *  Null when the call failed. */
internal suspend fun <T> apiCall(context: Context, onSessionExpired: () -> Unit, onError: (String) -> Unit, call: suspend () -> T): T? =
    try {
        // Only ApiException and IOException are caught, so any other exception, coroutine
        // cancellation included, propagates to the caller.
        call()
    } catch (e: ApiException) {
        // On a 401 the session callback runs and onError is not called, so no error text appears
        // for an expired session.
        if (e.status == 401) onSessionExpired() else onError(context.getString(R.string.error_detail, e.message))
        null
    } catch (e: IOException) {
        // Every IOException gets the same no_connection text, and its message is not shown.
        onError(context.getString(R.string.no_connection))
        null
    }

@Composable
internal fun ErrorText(text: String) {
    // The 16.dp padding lets this stand alone as a list item or as a Column child.
    Text(text, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    // Uses the auto-mirrored arrow, so it points back in right-to-left layouts too.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}

/** One order or return in a history list: day, number, line count, total and status. */
@Composable
fun HistoryRow(
    timeText: String, orderNumber: String?, statusText: String, statusColor: Color,
    itemCount: Int, usdTotal: Double, rate: Double, onClick: () -> Unit,
) {
    // The whole row is clickable, and the padding is applied after clickable, so the padded area
    // responds to taps as well.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // A null order number is dropped, giving "time · № 12" or just "time".
            Text(listOfNotNull(timeText, orderNumber?.let { "№ $it" }).joinToString(" · "),
                style = MaterialTheme.typography.bodyLarge)
            // The item count is passed as the format argument of the orders_lines string.
            Text(stringResource(R.string.orders_lines, itemCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The right column holds the amounts and the status, aligned to the end, with 12.dp
        // between it and the text column.
        Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(start = 12.dp)) {
            Text(money(usdTotal), fontWeight = FontWeight.SemiBold)
            // amd returns a nullable text. When it is null the second amount line is left out.
            amd(usdTotal, rate)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(statusText, color = statusColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One payment: time, amount and state; [showPartner] adds the partner's name, for lists of every partner. */
@Composable
fun PaymentRow(p: PaymentEntity, showPartner: Boolean, rate: Double, onClick: () -> Unit) {
    // Any state other than SENT or FAILED is shown as queued in the tertiary colour.
    val (status, color) = when (p.state) {
        PaymentState.SENT -> stringResource(R.string.state_sent) to MaterialTheme.colorScheme.primary
        PaymentState.FAILED -> stringResource(R.string.state_failed) to MaterialTheme.colorScheme.error
        else -> stringResource(R.string.state_queued) to MaterialTheme.colorScheme.tertiary
    }
    // remember with no keys keeps one formatter per row. Locale.ROOT keeps the pattern's output
    // the same whatever the device locale is.
    val time = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            if (showPartner) Text(p.partnerName, style = MaterialTheme.typography.bodyLarge)
            // The payment's orders text, when present, is appended as "№ …" after the time.
            Text(listOfNotNull(time.format(Date(p.createdAt)), p.orders?.let { "№ $it" }).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // A blank comment, such as one made only of spaces, adds no line.
            if (p.comment.isNotBlank()) Text(p.comment, style = MaterialTheme.typography.bodySmall)
            // An error is shown only while the state is FAILED, even if the entity still holds an
            // error text after another state.
            if (p.state == PaymentState.FAILED) p.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(start = 12.dp)) {
            // The main amount goes through money, and the optional second line goes through amd
            // with the same rate.
            Text(money(p.amount), fontWeight = FontWeight.SemiBold)
            amd(p.amount, rate)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(status, color = color, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** What the partner can still give back on the return [returnUuid]; each quantity is kept capped at what is left. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturnPicker(returnUuid: String, onClose: () -> Unit, onSessionExpired: () -> Unit) {
    // The context is needed both for the app instance and for apiCall's error strings.
    val context = LocalContext.current
    // The cast requires the application class to be BrokerApp, otherwise it throws
    // ClassCastException.
    val app = context.applicationContext as BrokerApp
    // This scope belongs to the composition, so quantity writes launched from it are cancelled
    // when the picker leaves the screen.
    val scope = rememberCoroutineScope()
    // The returnable items are plain remembered state. They are not saved across configuration
    // changes and are loaded again then.
    var items by remember { mutableStateOf<List<ReturnableItem>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // remember(returnUuid) builds the quantities flow once per return, and collection starts from
    // an empty list until the database emits.
    val picked by remember(returnUuid) { app.db.orders().quantities(returnUuid) }.collectAsStateWithLifecycle(emptyList())
    // Keyed on returnUuid, so switching returns cancels the old load and starts a new one.
    LaunchedEffect(returnUuid) {
        // When the return is not in the database, nothing is fetched and the list stays empty with
        // no error.
        val order = app.db.orders().orderNow(returnUuid) ?: return@LaunchedEffect
        // Returnable items are requested by the order's partnerId. On failure, items keeps its
        // previous value.
        apiCall(context, onSessionExpired, { error = it }) { app.api.returnable(order.partnerId) }?.let { items = it }
    }
    BackHandler(onBack = onClose)
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.return_title)) }, navigationIcon = { BackButton(onClose) })
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            // The error, when there is one, is an extra item placed ahead of the returnable items.
            error?.let { item { ErrorText(it) } }
            // Keys are itemId, so itemId must be unique across the returnable list.
            items(items, key = { it.itemId }) { item ->
                val quant = picked.firstOrNull { it.itemId == item.itemId }?.quant ?: 0.0
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, style = MaterialTheme.typography.bodyLarge)
                        Text(listOf(money(item.price), isoDay(item.lastSale), stringResource(R.string.return_max, qty(item.left))).joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // setReturnLine keeps the quantity at most what is left; zero removes the line.
                    QuantityControl(quant, { q -> scope.launch { app.orders.setReturnLine(returnUuid, item, q) } })
                }
                // Every item, the last one included, is followed by a divider.
                HorizontalDivider()
            }
        }
    }
}

/** A day of the report period; tapping it picks another. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DayButton(label: String, day: String, onDay: (String) -> Unit) {
    // Local state that only controls whether the picker dialog is open.
    var picking by remember { mutableStateOf(false) }
    // Shows the label and the day formatted by isoDay, and tapping opens the picker.
    TextButton(onClick = { picking = true }) { Text("$label: ${isoDay(day)}") }
    if (picking) {
        // day must be an ISO local-date string, otherwise LocalDate.parse throws. The picker works
        // in UTC midnight millis, so the day is turned into millis in UTC.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        // Only the confirm button reports a day. Dismissing the dialog or pressing cancel leaves
        // the day unchanged.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onDay(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                    picking = false
                }) { Text(stringResource(R.string.dlg_ok)) }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text(stringResource(R.string.dlg_cancel)) } },
        ) { DatePicker(state = state) }
    }
}

/** The partner's report for a period (from the 1st of this month to today at first):
 *  opening balance, the movements, closing balance. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportScreen(partnerId: Int, onBack: () -> Unit, onSessionExpired: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as BrokerApp
    // rememberSaveable keeps the chosen period across configuration changes. The ISO strings are
    // what app.api.report receives.
    var from by rememberSaveable { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    var to by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var report by remember { mutableStateOf<PartnerReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Changing the partner or either day cancels the running request and starts a new one.
    LaunchedEffect(partnerId, from, to) {
        // Both values are cleared first so the previous period's rows and error are not shown
        // while the new one loads. On failure the report stays null.
        report = null
        error = null
        // The two days are passed as ISO strings, in the same form DayButton produces.
        report = apiCall(context, onSessionExpired, { error = it }) { app.api.report(partnerId, from, to) }
    }
    // The rows run from the opening balance ("begin") through the movements to the closing one ("balance").
    val rows = report?.rows.orEmpty()
    // The system back gesture closes the report the same way as the top bar arrow.
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.partner_report)) }, navigationIcon = { BackButton(onBack) })
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // Each button writes its own day, and that change restarts the LaunchedEffect
                // above.
                DayButton(stringResource(R.string.report_from), from) { from = it }
                DayButton(stringResource(R.string.report_to), to) { to = it }
            }
            // The error sits between the day buttons and the rows, so it is visible without
            // scrolling.
            error?.let { ErrorText(it) }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by their index, so the key of a row depends only on its position
                // in the current report.
                items(rows.size, key = ReportItemKey({ i, _ -> i }, rows), contentType = ReportItemContentType(rows)) {
                    ReportItemContent(rows)(this, it)
                }
            }
        }
    }
}

/** The partner's orders ([partnerOrders]) or returns: the ones on this device, then the server's.
 *  A server order shows its lines and can be repeated into a new draft. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    partnerId: Int, onBack: () -> Unit, onOpenOrder: (String) -> Unit, onSessionExpired: () -> Unit,
    partnerOrders: Boolean = false,
) {
    // The context supplies BrokerApp and apiCall's error strings.
    val context = LocalContext.current
    val app = context.applicationContext as BrokerApp
    val scope = rememberCoroutineScope()
    // kind selects which local documents are kept. The same flag also chooses the server call and
    // the title.
    val kind = if (partnerOrders) "order" else "return"
    // The flow returns every document of the partner, and the filter on the next line keeps one
    // kind.
    val all by remember(partnerId) { app.db.orders().ofPartner(partnerId) }.collectAsStateWithLifecycle(emptyList())
    val local = all.filter { it.kind == kind }
    var server by remember { mutableStateOf<List<HistoryOrder>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the lines dialog for that server order.
    val showing = remember { mutableStateOf<HistoryOrder?>(null) }
    // Holds the new draft's uuid and a count for the history_repeat_dropped message, and its
    // dialog opens when it is set.
    val repeated = remember { mutableStateOf<Pair<String, Int>?>(null) }
    var noPartner by remember { mutableStateOf(false) }
    // Keyed on partner and kind. A failed call leaves server unchanged and sets error.
    LaunchedEffect(partnerId, partnerOrders) {
        apiCall(context, onSessionExpired, { error = it }) {
            if (partnerOrders) app.api.partnerOrders(partnerId) else app.api.partnerReturns(partnerId)
        }?.let { server = it }
    }
    // One formatter for the local rows, with the same pattern as PaymentRow.
    val time = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT) }
    // The rate is read at each recomposition and passed to every row.
    val rate = app.prefs.currencyRate
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(if (partnerOrders) R.string.history_title else R.string.returns_title)) },
            navigationIcon = { BackButton(onBack) })
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            error?.let { item { ErrorText(it) } }
            // One read of each list, so the keys, the counts and the rows come from the same lists.
            // A document sent from this device shows once, as the device's row.
            val remote = server.filter { s -> s.ordnum == null || local.none { it.ordnum == s.ordnum } }
            // The key helpers take untyped items and cast them to their own list's type: local
            // rows use uuid and server rows use orderId.
            val localKey = ItemKeyAt({ (it as OrderSummary).uuid }, local)
            val serverKey = HistoryItemKeyAt({ (it as HistoryOrder).orderId }, remote)
            // The key lambda asserts a non-null key with !!. Local keys come from uuid, server
            // keys from orderId.
            items(local.size, key = { localKey(it)!! }, contentType = ItemContentTypeAt(NullItemContentType, local)) {
                OrderItemContent(local, time, rate, onOpenOrder)(this, it)
            }
            // Server rows follow all local rows, and tapping one sets showing through
            // HistoryOrderItemContent.
            items(remote.size, key = { serverKey(it)!! }, contentType = HistoryItemContentTypeAt(HistoryNullItemKey, remote)) {
                HistoryOrderItemContent(remote, rate, showing)(this, it)
            }
        }
    }

    // The order dialogs live outside the Scaffold, so they are drawn over the list.
    showing.value?.let { order ->
        var lines by remember(order) { mutableStateOf<List<HistoryLine>>(emptyList()) }
        var confirm by remember(order) { mutableStateOf(false) }
        // A failed load sets the screen-wide error behind the dialog, and the lines stay empty.
        LaunchedEffect(order) {
            apiCall(context, onSessionExpired, { error = it }) { app.api.orderLines(order.orderId) }?.let { lines = it }
        }
        // The confirmation takes the place of the lines while it is open.
        if (!confirm) AlertDialog(
            onDismissRequest = { showing.value = null },
            title = { Text(listOfNotNull(isoDay(order.orderDate), order.ordnum?.let { "№ $it" }).joinToString(" · ")) },
            text = {
                LazyColumn {
                    // Each line shows its name, then its quantity and price formatted through qty
                    // and money.
                    items(lines) { l ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text(l.name, Modifier.weight(1f))
                            Text("${qty(l.quant)} × ${money(l.price)}", Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = {
                // Only orders are repeated, and only once their lines are here.
                if (partnerOrders) TextButton(onClick = { confirm = true }, enabled = lines.isNotEmpty()) {
                    Text(stringResource(R.string.history_repeat))
                }
            },
            dismissButton = { TextButton(onClick = { showing.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
        // Closing this dialog clears only confirm, so the lines dialog comes back.
        if (confirm) AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.history_repeat_title)) },
            text = { Text(stringResource(R.string.history_repeat_text)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    scope.launch {
                        // The partner may have left the catalogue since the order was made.
                        val partner = app.db.catalog().partnerNow(partnerId)
                        // If the partner is gone, nothing is repeated and the no-partner notice
                        // opens.
                        if (partner == null) noPartner = true
                        else repeatServerOrder(app, partner, lines.map { it.itemId to it.quant }, {
                            // showing is cleared before onOpenOrder, so the lines dialog is not
                            // open when the new draft opens.
                            showing.value = null
                            onOpenOrder(it)
                        }, repeated)
                    }
                }) { Text(stringResource(R.string.history_repeat)) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // A standalone notice, and OK or dismiss only closes it.
    if (noPartner) AlertDialog(
        onDismissRequest = { noPartner = false },
        text = { Text(stringResource(R.string.history_no_partner)) },
        confirmButton = { TextButton(onClick = { noPartner = false }) { Text(stringResource(R.string.ok)) } },
    )
    // Pressing OK clears both dialog states and then opens the new draft. Dismissing only clears
    // repeated.
    repeated.value?.let { (uuid, dropped) ->
        AlertDialog(
            onDismissRequest = { repeated.value = null },
            text = { Text(stringResource(R.string.history_repeat_dropped, dropped)) },
            confirmButton = {
                TextButton(onClick = {
                    repeated.value = null
                    showing.value = null
                    onOpenOrder(uuid)
                }) { Text(stringResource(R.string.ok)) }
            },
        )
    }
}
