/*
 * Shows the agent's orders grouped by creation day, each group headed by its total, and lets the
 * agent pick several orders to send, share or delete at once. Three database flows (summaries,
 * over-credit rows, unsent debt groups) and the partner catalog are collected as state, and each
 * recomposition derives the filtered list, the per-order notices and the sendable subset from
 * them. A long press on a row enters selection mode, and selection mode lasts exactly while the
 * selected uuid list is non-empty. Sending hands the ids to background work; sharing and deleting
 * run in the screen's coroutine scope.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRules
import am.ds.brokerx8.data.db.CatalogSearch
import am.ds.brokerx8.data.db.OrderSummary
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Можно слать только неотправленные черновики/ошибочные — не трогаем в очереди или готовые.
private fun OrderSummary.sendable() = (state == "draft" || state == "failed") && lines > 0

/**
 * Flips one uuid in the selection by assigning a new list, so the state write itself triggers
 * recomposition: with [a, b], toggle(a) gives [b] and toggle(c) gives [a, b, c].
 */
internal fun MutableState<List<String>>.toggle(uuid: String) {
    value = if (uuid in value) value - uuid else value + uuid
}

/** Заказы по дням, с итогом каждого дня. Строка — статус, номер и причина ошибки, если есть.
 *
 *  Заказы, которые сервер не примет из-за просрочки, подсвечиваем в списке.
 *  Проверка — общая [OrderRules]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(onOpen: (String) -> Unit, onNew: () -> Unit) {
    val context = LocalContext.current
    // The cast assumes the application object is BrokerApp; any other application class throws
    // ClassCastException here.
    val app = context.applicationContext as BrokerApp
    val scope = rememberCoroutineScope()
    // remember keeps one Flow across recompositions; the list is empty until the first emission
    // and is collected only while the lifecycle is at least STARTED.
    val all by remember { app.db.orders().summaries() }.collectAsStateWithLifecycle(emptyList())
    // Фильтры списка; значения задаются в панели фильтров.
    var partnerFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var fromFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var toFilter by rememberSaveable { mutableStateOf<String?>(null) }
    val orders = all.filter { it.matches(fromFilter, toFilter, partnerFilter) }
    val currencyRate = app.prefs.currencyRate
    // Formatters are remembered so they are not rebuilt on every recomposition; they format in the
    // device's default time zone.
    val day = remember { SimpleDateFormat("dd.MM.yyyy", Locale.ROOT) }
    val time = remember { SimpleDateFormat("HH:mm", Locale.ROOT) }
    // groupBy keeps first-appearance order, so day sections follow the order in which the
    // summaries flow emits orders.
    val byDay = orders.groupBy { day.format(Date(it.createdAt)) }

    // Множественный выбор: по долгому нажатию входим в режим выбора,
    // отмечаем заказы галкой и шлём пачкой фоновой работой.
    // rememberSaveable, чтобы пережить поворот и другие пересоздания.
    val selectedState = rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The MutableState is kept separately because the row click handlers receive it directly
    // rather than the delegated value.
    var selected by selectedState
    // Plain remember, not saveable, so an open dialog closes after recreation while the selection
    // survives.
    var showSend by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    val selecting = selected.isNotEmpty()
    // Only selected orders still visible under the current filters count, so an order selected and
    // then filtered out is neither sent nor deleted.
    val chosen = orders.filter { it.uuid in selected }

    // Заказы сверх кредитного лимита: uuid → лимит.
    val overCreditList by remember { app.db.orders().overCredit() }.collectAsStateWithLifecycle(emptyList())
    // If the flow repeats a uuid, associate keeps its last limit.
    val overCredit = overCreditList.associate { it.uuid to it.maxCredit }

    // Дз и данные контрагентов — для проверки просрочки по правилам OrderRules.
    val groups by remember { app.db.orders().unsentGroups() }.collectAsStateWithLifecycle(emptyList())
    val partners by remember { app.db.catalog().partners(CatalogSearch.partners("")) }
        .collectAsStateWithLifecycle(emptyList())
    // No user, or a null flag, means overdue orders are not stopped.
    val stopOnOverdue = app.prefs.user?.stopOnOverdue == true
    // Просроченные отправляемые заказы (uuid → подробность) — сервер их не примет.
    val problems = remember(groups, partners, all) {
        // Maps each order uuid to the list of its debt groups for OrderRules.check.
        val groupsByUuid = groups.groupBy({ it.uuid }, { it.grp })
        val partnersById = partners.associateBy { it.id }
        // Only orders of kind "order" that are not yet sent are checked; returns and sent orders
        // never get an overdue notice.
        all.filter { it.kind == "order" && it.state != "sent" }
           .mapNotNull { s ->
               val partner = partnersById[s.partnerId] ?: return@mapNotNull null
               val debts = groupsByUuid[s.uuid] ?: emptyList()
               // A null result from check means no problem, so only flagged orders enter the map.
               // The map is recomputed only when groups, partners or all change, because
               // stopOnOverdue is not a remember key.
               OrderRules.check(partner, debts, stopOnOverdue)?.let { s.uuid to it }
           }.toMap()
    }

    // Из выбранного пойдёт только то, что можно отправить и что не упирается в кредит или просрочку.
    val sendableRows = chosen.filter { it.sendable() && !overCredit.containsKey(it.uuid) && !problems.containsKey(it.uuid) }

    // Назад выходит из режима множественного выбора, иначе покидает экран заказов.
    BackHandler(selecting) { selected = emptyList() }
    // The top bar, floating button and list all switch between normal and selection mode on the
    // same selecting flag.
    Scaffold(
        topBar = {
            if (selecting) {
                // In selection mode, select-all replaces the selection with every sendable order
                // in the filtered list; credit and overdue checks apply later, when sendableRows
                // is computed.
                TopAppBar(
                    title = { Text(stringResource(R.string.orders_selected, selected.size)) },
                    navigationIcon = {
                        IconButton(onClick = { selected = emptyList() }, content = OrdersScreenComposables.closeIconLambda)
                    },
                    actions = {
                        IconButton(onClick = {
                            selected = orders.filter { it.sendable() }.map { it.uuid }
                        }, content = OrdersScreenComposables.doneAllIconLambda)   // выбрать все подходящие
                        IconButton(onClick = {
                            val ids = orders.filter { it.uuid in selected }.map { it.uuid }
                            scope.launch { ShareOrdersAction(context, app, ids)() }
                        }, content = OrdersScreenComposables.shareIconLambda)
                        IconButton(onClick = { showDelete = true }, content = OrdersScreenComposables.deleteIconLambda)
                    }
                )
            } else {
                Column {
                    TopAppBar(title = OrdersScreenComposables.titleLambda)
                    if (all.isNotEmpty()) {
                        // The partner choices come from all orders, so a partner stays selectable
                        // after filtering. The shown sum and count describe only the filtered
                        // orders.
                        OrdersFilterBar(
                            fromFilter, toFilter, partnerFilter,
                            all.map { it.partnerName }.distinct().sorted(),
                            { fromFilter = it }, { toFilter = it }, { partnerFilter = it },
                            orders.sumOf { it.total }, orders.size
                        )
                    }
                }
            }
        },
        floatingActionButton = {
            if (selecting) {
                // The button stays clickable when nothing is sendable; it only changes colour, and
                // its click opens no dialog.
                val enabled = sendableRows.isNotEmpty()
                ExtendedFloatingActionButton(
                    text = { Text(stringResource(R.string.orders_send_selected, sendableRows.size)) },
                    icon = OrdersScreenComposables.sendIconLambda,
                    onClick = { if (sendableRows.isNotEmpty()) showSend = true },
                    containerColor = if (enabled) MaterialTheme.colorScheme.primaryContainer
                                     else MaterialTheme.colorScheme.surfaceVariant
                )
            } else {
                ExtendedFloatingActionButton(onClick = onNew, icon = OrdersScreenComposables.addIconLambda,
                    text = OrdersScreenComposables.newOrderTextLambda)
            }
        }
    ) { pad ->
        if (orders.isEmpty()) {
            // The message tells an empty database apart from filters that match nothing; the list
            // below still renders, just with no items.
            Text(stringResource(if (all.isEmpty()) R.string.orders_empty else R.string.orders_filter_none),
                Modifier.padding(pad).padding(24.dp))
        }
        // The bottom content padding lets the last row scroll clear of the floating button.
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(bottom = 88.dp)) {
            // Day header keys carry a "day-" prefix so they cannot collide with the uuid keys of
            // order rows.
            byDay.forEach { (dayKey, group) ->
                item(key = "day-$dayKey") {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(dayKey, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // Only kind "order" adds to the day total: an order of 100 and a return of
                        // 30 give 100.
                        val total = group.filter { it.kind == "order" }.sumOf { it.total }
                        // The converted amount is appended only when amd returns non-null.
                        val converted = amd(total, currencyRate)
                        Text(
                            stringResource(R.string.orders_day_total, money(total)) +
                                (converted?.let { " · $it" } ?: ""),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // An overdue notice takes precedence; the over-credit notice, with its limit,
                // shows only when the order has no overdue problem.
                items(group, key = { it.uuid }) { o ->
                    OrderRow(
                        o, time.format(Date(o.createdAt)), selecting, o.uuid in selected,
                        problems[o.uuid]?.let { termsProblemText(it) }
                            ?: overCredit[o.uuid]?.let { stringResource(R.string.orders_over_credit, money(it)) },
                        // В режиме выбора обычное нажатие переключает галку, иначе открывает документ.
                        onClick = OrderRowClick(selecting, o, onOpen, selectedState),
                        // Долгое нажатие — войти в выбор, отметить эту строку.
                        onLongClick = OrderRowLongClick(o, selectedState)
                    )
                }
            }
        }
    }

    // For example, 5 chosen with 3 sendable shows 3 in the title and 2 as skipped.
    if (showSend) {
        // Сколько из выбранного не уйдёт — агент видит это до подтверждения.
        val skipped = chosen.size - sendableRows.size
        // Confirm takes the ids from this composition's sendableRows, clears the selection, and
        // then queues the ids for background sending.
        AlertDialog(
            onDismissRequest = { showSend = false },
            confirmButton = {
                TextButton(onClick = {
                    showSend = false
                    val ids = sendableRows.map { it.uuid }
                    selected = emptyList()
                    app.orders.queueInBackground(ids)
                }, content = OrdersScreenComposables.sendButtonTextLambda)
            },
            dismissButton = { TextButton(onClick = { showSend = false }, content = OrdersScreenComposables.cancelButtonTextLambda) },
            title = { Text(stringResource(R.string.orders_send_title, sendableRows.size)) },
            text = {
                Text(stringResource(R.string.orders_send_total, money(sendableRows.sumOf { it.total })) +
                    if (skipped > 0) "\n" + stringResource(R.string.orders_send_skipped, skipped) else "")
            }
        )
    }

    if (showDelete) {
        // Delete removes every chosen order, sent ones included; the count of unsent ones goes
        // into the warning text.
        val unsent = chosen.count { it.state != "sent" }
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    val ids = chosen.map { it.uuid }
                    selected = emptyList()
                    scope.launch { DeleteOrdersAction(app, ids)() }
                }, content = OrdersScreenComposables.deleteButtonTextLambda)
            },
            dismissButton = { TextButton(onClick = { showDelete = false }, content = OrdersScreenComposables.cancelDialogButtonTextLambda) },
            title = { Text(stringResource(R.string.orders_delete_title, chosen.size)) },
            text = { Text(stringResource(R.string.orders_delete_text, unsent)) }
        )
    }
}

/**
 * Draws one order row: partner, optional return label, time, number and line count, server error
 * and notice on the left; signed total and status on the right. The background shows selection
 * first, then the notice, and both the row and its checkbox call the same onClick.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
internal fun OrderRow(
    order: OrderSummary, time: String, selecting: Boolean, checked: Boolean, notice: String?,
    onClick: () -> Unit, onLongClick: () -> Unit
) {
    // orderStateText gives the status label and its colour from the local and server states.
    val (status, statusColor) = orderStateText(order.state, order.serverState)
    // Отмеченные подсвечиваем; строку с проблемой — цветом ошибки,
    // чтобы агент сразу видел её в списке.
    val bg = when {
        // A checked row uses the selection colour even when it has a notice.
        checked -> MaterialTheme.colorScheme.primaryContainer
        notice != null -> MaterialTheme.colorScheme.errorContainer
        else -> MaterialTheme.colorScheme.surface
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox forwards to onClick, so tapping the box and tapping the row toggle the same
        // way.
        if (selecting) Checkbox(checked = checked, onCheckedChange = { onClick() },
            modifier = Modifier.padding(end = 8.dp))
        Column(Modifier.weight(1f)) {
            Text(order.partnerName, style = MaterialTheme.typography.bodyLarge)
            if (order.kind == "return") Text(stringResource(R.string.return_title),
                color = MaterialTheme.colorScheme.tertiary,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            // listOfNotNull drops the number part when ordnum is null, leaving time · lines.
            Text(
                listOfNotNull(time, order.ordnum?.let { "№ $it" },
                    stringResource(R.string.orders_lines, order.lines)).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // The stored error text is shown apart from the computed notice, so a row can show
            // both.
            order.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
            notice?.let {
                Text(it, color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
            }
        }
        Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(start = 12.dp)) {
            // Returns get a leading minus sign on their total.
            Text((if (order.kind == "return") "−" else "") + money(order.total), fontWeight = FontWeight.SemiBold)
            Text(status, color = statusColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}
