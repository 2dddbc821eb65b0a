/*
 * Compose screens for browsing partners, showing one partner's card and listing payments, all read
 * from the local database through BrokerApp. PartnerSearchList turns the search text into a
 * catalog query flow, and both PartnersScreen and PartnerPicker reuse it. PartnerCard records a
 * payment in two steps: the entry dialog sets `confirming`, and the confirmation dialog then
 * launches the save in the screen's coroutine scope. PartnerCard and PaymentsScreen each own a
 * `deleting` state, which their rows or action dialog fill and the shared PaymentDeleteDialog
 * clears. The small composables at the top only place a string resource, with an icon where a
 * button needs one.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRules
import am.ds.brokerx8.data.db.CatalogSearch
import am.ds.brokerx8.data.db.PartnerEntity
import am.ds.brokerx8.data.db.PaymentEntity
import am.ds.brokerx8.data.db.PaymentState
import am.ds.brokerx8.data.net.OpenOrder
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Thin wrappers over string resources and icons; the RowScope ones are button contents, putting
 * the label 8 dp after its icon.
 */
@Composable
private fun PartnersTitle() {
    Text(stringResource(R.string.partners_title))
}

@Composable
private fun PaymentsIcon() {
    Icon(Icons.Default.Payments, contentDescription = stringResource(R.string.payments_title))
}

@Composable
private fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
}

@Composable
private fun RowScope.PaymentAddButtonContent() {
    Icon(Icons.Default.Payments, null)
    Text(stringResource(R.string.payment_add), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun RowScope.PartnerReportButtonContent() {
    Icon(Icons.AutoMirrored.Filled.ReceiptLong, null)
    Text(stringResource(R.string.partner_report), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun RowScope.HistoryButtonContent() {
    Icon(Icons.Default.History, null)
    Text(stringResource(R.string.history_title), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun RowScope.NewOrderButtonContent() {
    Icon(Icons.Default.Add, null)
    Text(stringResource(R.string.order_new), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun RowScope.NewReturnButtonContent() {
    Icon(Icons.AutoMirrored.Filled.Undo, null)
    Text(stringResource(R.string.return_new), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun RowScope.ReturnsButtonContent() {
    Icon(Icons.Default.History, null)
    Text(stringResource(R.string.returns_title), modifier = Modifier.padding(start = 8.dp))
}

/**
 * The LazyItemScope receiver means it can only be called inside a LazyColumn item block, as
 * PartnerCard does.
 */
@Composable
private fun LazyItemScope.PartnerPaymentsHeader() {
    Text(
        stringResource(R.string.partner_payments),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall
    )
    HorizontalDivider()
}

@Composable
private fun PaymentConfirmTitle() {
    Text(stringResource(R.string.payment_confirm_title))
}

@Composable
private fun RowScope.PaymentSaveButtonText() {
    Text(stringResource(R.string.payment_save))
}

@Composable
private fun RowScope.CancelButtonText() {
    Text(stringResource(R.string.cancel))
}

@Composable
private fun PaymentTitle() {
    Text(stringResource(R.string.payment_title))
}

@Composable
private fun PaymentAmountLabel() {
    Text(stringResource(R.string.payment_amount))
}

@Composable
private fun PaymentCommentLabel() {
    Text(stringResource(R.string.payment_comment))
}

@Composable
private fun PaymentDeleteTitle() {
    Text(stringResource(R.string.payment_delete_title))
}

@Composable
private fun PaymentDeleteText() {
    Text(stringResource(R.string.payment_delete_text))
}

/**
 * Labels the payment delete buttons too, in both PaymentDeleteDialog and the PaymentsScreen action
 * dialog, drawn in the theme's error color.
 */
@Composable
private fun RowScope.OrderDeleteButtonText() {
    Text(stringResource(R.string.order_delete), color = MaterialTheme.colorScheme.error)
}

@Composable
private fun RowScope.PaymentRetryButtonText() {
    Text(stringResource(R.string.payment_retry))
}

@Composable
private fun PaymentsTitleText() {
    Text(stringResource(R.string.payments_title))
}

@Composable
private fun LazyItemScope.HeaderSpacer() {
    Spacer(Modifier.height(8.dp))
}

/** The name as the partner lists show it: with the VAT code when the settings ask for it. */
private fun PartnerEntity.title(withVatCode: Boolean) =
    if (withVatCode && !vatCode.isNullOrBlank()) "$name ($vatCode)" else name

/** Search field over the partners on the device, and the partners it finds. */
@Composable
private fun PartnerSearchList(modifier: Modifier, onPick: (PartnerEntity) -> Unit) {
    // BrokerApp supplies the database and the prefs; the cast fails with ClassCastException if the
    // application is another class.
    val app = LocalContext.current.applicationContext as BrokerApp
    // rememberSaveable keeps the typed search across configuration changes, so a rotated screen
    // shows the same results.
    var query by rememberSaveable { mutableStateOf("") }
    // remember(query) builds a new flow for each distinct text, so typing "ab" subscribes to the
    // query for "a" and then for "ab". Collection starts from an empty list and pauses while the
    // lifecycle is below STARTED.
    val partners by remember(query) { app.db.catalog().partners(CatalogSearch.partners(query)) }
        .collectAsStateWithLifecycle(emptyList())
    // Settings can be null when prefs hold no user; every `== true` check below then treats that
    // flag as off.
    val settings = app.prefs.user?.settings
    Column(modifier.fillMaxSize()) {
        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            singleLine = true,
            label = { Text(stringResource(R.string.home_search)) },
            leadingIcon = { Icon(Icons.Default.Search, null) },
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // Built where the list is read, so the keys and the count come from the same list.
            val key = ItemKey({ (it as PartnerEntity).id }, partners)
            // Rows are keyed by partner id, so a row keeps its identity as the query narrows the
            // list; LazyColumn throws on duplicate keys, so ids must be unique in one result.
            items(partners.size, key = { key(it)!! }, contentType = ItemContentType(ItemsDefaultKey, partners)) { i ->
                val p = partners[i]
                // clickable sits before padding, so the padded area of the row takes the tap too.
                Row(
                    Modifier.fillMaxWidth().clickable { onPick(p) }.padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // With the VAT flag on, name "Alfa" with vatCode "0123" reads "Alfa
                        // (0123)"; a null or blank vatCode leaves just "Alfa".
                        Text(p.title(settings?.partnerNameWithVatCode == true), style = MaterialTheme.typography.bodyLarge)
                        p.address?.let {
                            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // The debt shows only when showDebt is on and the partner has a debt value; a
                    // null debt draws nothing.
                    if (settings?.showDebt == true) p.debt?.let { Text(money(it), fontWeight = FontWeight.SemiBold) }
                }
                HorizontalDivider()
            }
        }
    }
}

/** The partners tab: search, open a partner's card, or all payments. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartnersScreen(onOpen: (Int) -> Unit, onOpenPayments: () -> Unit) {
    // The search list gives back the whole entity; this screen passes only its id up to onOpen.
    Scaffold(topBar = {
        TopAppBar(title = { PartnersTitle() }, actions = { IconButton(onClick = onOpenPayments) { PaymentsIcon() } })
    }) { pad ->
        PartnerSearchList(Modifier.padding(pad)) { onOpen(it.id) }
    }
}

/** Picks the partner of a new order, or the new partner of an order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartnerPicker(onPartner: (PartnerEntity) -> Unit, onDismiss: () -> Unit) {
    // System back calls onDismiss here, the same as the top bar's back icon.
    BackHandler(onBack = onDismiss)
    Scaffold(topBar = {
        TopAppBar(title = { PartnersTitle() }, navigationIcon = { IconButton(onClick = onDismiss) { BackIcon() } })
    }) { pad ->
        PartnerSearchList(Modifier.padding(pad), onPartner)
    }
}

/** Confirms the deletion of an unsent payment. */
@Composable
private fun PaymentDeleteDialog(deleting: MutableState<PaymentEntity?>, app: BrokerApp) {
    // This scope is cancelled when the dialog's caller leaves composition, and any delete still
    // running is cancelled with it.
    val scope = rememberCoroutineScope()
    // The dialog exists only while the caller's state holds a payment; dismiss, cancel and confirm
    // all reset it to null.
    deleting.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { PaymentDeleteTitle() },
            text = { PaymentDeleteText() },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch { deletePayment(app, p) }
                }) { OrderDeleteButtonText() }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { CancelButtonText() } },
        )
    }
}

/** A partner: details, debt, terms, overdue debt, actions, and the payments taken from them. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PartnerCard(
    partnerId: Int, onBack: () -> Unit, onNewOrder: (PartnerEntity) -> Unit, onReport: () -> Unit,
    onReturns: () -> Unit, onNewReturn: (PartnerEntity) -> Unit, onHistory: () -> Unit, onSessionExpired: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as BrokerApp
    val scope = rememberCoroutineScope()
    // The partner flow starts at null, so the details, the buttons and both payment dialogs stay
    // hidden until the row arrives, and for good if no partner has this id.
    val partner by remember(partnerId) { app.db.catalog().partner(partnerId) }.collectAsStateWithLifecycle(null)
    val payments by remember(partnerId) { app.db.payments().ofPartner(partnerId) }.collectAsStateWithLifecycle(emptyList())
    val settings = app.prefs.user?.settings
    // Passed to amd for a second amount; where amd gives null, no " · " suffix is added.
    val rate = app.prefs.currencyRate
    val snackbar = remember { SnackbarHostState() }
    // Read here because stringResource only works in composition, not inside the coroutine that
    // saves the payment.
    val savedText = stringResource(R.string.payment_saved)
    var adding by remember { mutableStateOf(false) }
    // Carries the parsed amount and the comment from the entry dialog to the confirmation dialog;
    // null means no confirmation is showing.
    var confirming by remember { mutableStateOf<Pair<Double, String>?>(null) }
    // Kept as a MutableState object, not a delegated var, so that the same holder can be passed to
    // PaymentDeleteDialog.
    val deleting = remember { mutableStateOf<PaymentEntity?>(null) }
    BackHandler(onBack = onBack)
    // A delegated property can't be smart-cast, so the local copy lets the lambdas below use the
    // partner as non-null after one check.
    val p = partner
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(p?.title(settings?.partnerNameWithVatCode == true).orEmpty()) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            // Only the details need the partner; the spacer, the payments header and the payment
            // rows show even while it is null.
            if (p != null) item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Values are shown in the order VAT code, address, phone; null and blank
                    // values are skipped.
                    listOfNotNull(p.vatCode, p.address, p.phone).filter { it.isNotBlank() }.forEach { Text(it) }
                    // The discount line appears only for a discount above zero.
                    if (p.discount > 0) Text(stringResource(R.string.order_partner_discount, qty(p.discount)))
                    if (settings?.showDebt == true) p.debt?.let {
                        Text(stringResource(R.string.partner_debt, money(it)) + (amd(it, rate)?.let { a -> " · $a" } ?: ""),
                            fontWeight = FontWeight.SemiBold)
                    }
                    // Each terms entry becomes one small line that passes its key and value to the
                    // partner_terms format.
                    OrderRules.terms(p).toMutableMap().entries.sortedWith(PartnerCardSortByKey()).forEach {
                        Text(stringResource(R.string.partner_terms, it.key, it.value), style = MaterialTheme.typography.bodySmall)
                    }
                    // The general overdue row ("*") comes after the groups' rows.
                    OrderRules.overdue(p).sortedWith(PartnerCardSortByGroupFlag()).forEach {
                        Text(
                            if (it.group == "*") stringResource(R.string.terms_block_all, it.count, money(it.amount))
                            else stringResource(R.string.terms_block_group, it.group, it.count, money(it.amount)),
                            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                FlowRow(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // New order and history are always offered; return, payment and report depend
                    // on their settings flags.
                    Button(onClick = { onNewOrder(p) }) { NewOrderButtonContent() }
                    if (settings?.canAddReturn == true) OutlinedButton(onClick = { onNewReturn(p) }) { NewReturnButtonContent() }
                    if (settings?.canAddPayment == true) OutlinedButton(onClick = { adding = true }) { PaymentAddButtonContent() }
                    if (settings?.canSeePartnerReport == true) OutlinedButton(onClick = onReport) { PartnerReportButtonContent() }
                    OutlinedButton(onClick = onHistory) { HistoryButtonContent() }
                    OutlinedButton(onClick = onReturns) { ReturnsButtonContent() }
                }
            }
            item { HeaderSpacer() }
            item { PartnerPaymentsHeader() }
            // Payment rows are keyed by uuid, which must be non-null and unique in the list.
            val key = PartnerCardItemKey({ (it as PaymentEntity).uuid }, payments)
            items(payments.size, key = { key(it)!! }, contentType = PartnerCardContentType(PartnerCardNoContentType, payments)) {
                // PartnerCardPaymentItem returns a function, called here right away with this item
                // scope and the index.
                PartnerCardPaymentItem(payments, rate, deleting)(this, it)
            }
        }
    }

    // The fields are remembered inside this branch, so closing the dialog discards them and each
    // new payment starts empty.
    if (p != null && adding) {
        var amount by remember { mutableStateOf("") }
        var comment by remember { mutableStateOf("") }
        var open by remember { mutableStateOf<List<OpenOrder>>(emptyList()) }
        var error by remember { mutableStateOf<String?>(null) }
        // Paying by order, the partner's open orders are offered: a tap takes an order's rest as the amount.
        if (settings?.paymentByOrder == true) LaunchedEffect(p.id) {
            apiCall(context, onSessionExpired, { error = it }) { app.api.openOrders(p.id) }?.let { open = it }
        }
        // A comma is taken as the decimal point; only an amount above zero can be confirmed.
        val value = amount.replace(',', '.').trim().toDoubleOrNull()?.takeIf { it > 0 }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { PaymentTitle() },
            text = {
                // Scrolls when the open orders are many.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(amount, { amount = it }, label = { PaymentAmountLabel() }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    OutlinedTextField(comment, { comment = it }, label = { PaymentCommentLabel() })
                    error?.let { ErrorText(it) }
                    open.forEach { o ->
                        Text(listOfNotNull(o.ordnum?.let { "№ $it" }, isoDay(o.orderDate), money(o.rest)).joinToString(" · "),
                            Modifier.fillMaxWidth().clickable { amount = qty(o.rest).replace(" ", "") }.padding(vertical = 8.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    adding = false
                    confirming = value!! to comment
                }, enabled = value != null) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { CancelButtonText() } },
        )
    }
    // The pair is unpacked into the amount and comment typed in the entry dialog.
    if (p != null) confirming?.let { (value, comment) ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { PaymentConfirmTitle() },
            text = { Text(p.name + "\n" + money(value) + (amd(value, rate)?.let { " · $it" } ?: "")) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = null
                    scope.launch { savePartnerPayment(app, p, value, comment, snackbar, savedText) }
                }) { PaymentSaveButtonText() }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { CancelButtonText() } },
        )
    }
    // Opened by payment rows through `deleting`; it stays composed and draws nothing while the
    // state is null.
    PaymentDeleteDialog(deleting, app)
}

/** Every payment on the device. A sent one opens its partner; an unsent one can be retried (when
 *  it failed) or deleted. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentsScreen(onBack: () -> Unit, onOpenPartner: (Int) -> Unit) {
    val app = LocalContext.current.applicationContext as BrokerApp
    val scope = rememberCoroutineScope()
    // Created once for the screen's lifetime and collected from an empty list.
    val all by remember { app.db.payments().all() }.collectAsStateWithLifecycle(emptyList())
    val rate = app.prefs.currencyRate
    // Holds the payment whose action dialog is open; the tap action built for each row receives
    // it.
    val acting = remember { mutableStateOf<PaymentEntity?>(null) }
    val deleting = remember { mutableStateOf<PaymentEntity?>(null) }
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        TopAppBar(title = { PaymentsTitleText() }, navigationIcon = { IconButton(onClick = onBack) { BackIcon() } })
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            val key = PaymentsItemKey({ (it as PaymentEntity).uuid }, all)
            items(all.size, key = { key(it)!! }, contentType = PaymentsContentType(PaymentsNoContentType, all)) { i ->
                val p = all[i]
                // remember(p) builds the tap action again only when the row's payment changes.
                PaymentRow(p, showPartner = true, rate, remember(p) { PaymentRowTapAction(p, onOpenPartner, acting) })
                HorizontalDivider()
            }
        }
    }
    acting.value?.let { p ->
        AlertDialog(
            onDismissRequest = { acting.value = null },
            title = { Text(p.partnerName) },
            text = { Text(money(p.amount) + (p.error?.let { "\n$it" } ?: "")) },
            confirmButton = {
                Row {
                    // Retry is offered only for a FAILED payment, and Delete for every payment
                    // that reaches this dialog.
                    if (p.state == PaymentState.FAILED) TextButton(onClick = {
                        acting.value = null
                        scope.launch { retryPayment(app, p) }
                    }) { PaymentRetryButtonText() }
                    // Delete closes this dialog and opens the confirmation, so a payment is
                    // removed only after a second tap.
                    TextButton(onClick = {
                        acting.value = null
                        deleting.value = p
                    }) { OrderDeleteButtonText() }
                }
            },
            dismissButton = { TextButton(onClick = { acting.value = null }) { CancelButtonText() } },
        )
    }
    // Shared with PartnerCard; here `deleting` is filled only by the action dialog above.
    PaymentDeleteDialog(deleting, app)
}
