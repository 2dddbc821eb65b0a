/*
 * Hosts the signed-in app: a bottom bar with three tabs and full-screen overlays (partner picker,
 * return picker, order, report, histories, partner card, payments) stacked over them. Each overlay
 * is opened by setting one hoisted state value and closed by setting it back to null or false.
 * Callbacks passed to child screens write these values, and an if/else chain picks the single
 * screen to draw. Starting a new order may first ask for location permission; the launcher's
 * callback then resumes either the partner picker or the order for a remembered partner. Refused
 * orders and returns show as a dialog above whichever screen is active.
 */
package am.ds.brokerx8.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderLocation
import am.ds.brokerx8.data.db.PartnerEntity
import kotlinx.coroutines.launch

/**
 * Tab indices kept in a saveable int; any value other than TAB_ORDERS or TAB_PARTNERS falls
 * through to the catalog screen in the when below.
 */
private const val TAB_CATALOG = 0
private const val TAB_ORDERS = 1
private const val TAB_PARTNERS = 2
/**
 * Marker kept in picking to mean "pick a partner for a new order"; any other value there is an order
 * id whose partner gets changed.
 */
private const val NEW_ORDER = "new"

// App shell: bottom nav + whichever screen/overlay is active.
// State hoisted here survives rotation and back navigation between screens.
@Composable
fun AppShell(onLogout: () -> Unit, onSessionExpired: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application class is not BrokerApp; app gives
    // access to the order store used below.
    val app = context.applicationContext as BrokerApp
    val scope = rememberCoroutineScope()
    // The state object is kept as well as the delegated var so suspend helpers and child actions
    // can write it directly.
    val tabState = rememberSaveable { mutableIntStateOf(TAB_CATALOG) }
    var tab by tabState
    val openOrderState = rememberSaveable { mutableStateOf<String?>(null) }
    var openOrder by openOrderState
    val pickingState = rememberSaveable { mutableStateOf<String?>(null) }
    var picking by pickingState
    // null = partner list, else PartnerCard for that partner id.
    val openPartnerState = rememberSaveable { mutableStateOf<Int?>(null) }
    var openPartner by openPartnerState
    // Partner id whose report is open; returnsOf and historyOf likewise hold the partner id whose
    // return or order history is shown.
    var report by rememberSaveable { mutableStateOf<Int?>(null) }
    var returnsOf by rememberSaveable { mutableStateOf<Int?>(null) }
    var historyOf by rememberSaveable { mutableStateOf<Int?>(null) }
    val returnForState = rememberSaveable { mutableStateOf<String?>(null) }
    var returnFor by returnForState
    var payments by rememberSaveable { mutableStateOf(false) }
    // Partner whose new order waits for the location permission answer.
    val orderForState = remember { mutableStateOf<PartnerEntity?>(null) }
    var orderFor by orderForState

    // Location is asked only when a new order is started, never eagerly.
    val locationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result map is never read, so the flow goes on whether or not permission was
            // granted.
            val p = orderFor
            if (p == null) {
                // Null means the request came from newOrder with no partner chosen yet, so the
                // partner picker opens after the answer.
                picking = NEW_ORDER
            } else {
                scope.launch { newOrderForPartner(app, p, orderForState, openPartnerState, tabState) }
            }
        }

    // Fine and coarse location are requested together in one dialog.
    fun askLocation() =
        locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))

    // Passed to PartnerCard; with permission already allowed it creates the order, then closes the
    // card and shows the catalog only after newOrder returns.
    fun newOrderFor(partner: PartnerEntity) {
        if (OrderLocation.allowed(context)) {
            scope.launch {
                app.orders.newOrder(partner)
                openPartner = null
                tab = TAB_CATALOG
            }
        } else {
            // Stored before launching so the permission callback can find the partner.
            orderFor = partner
            askLocation()
        }
    }

    UpdateOffer()

    // Refused order or return, shown over every screen until marked as seen.
    val refused by app.orders.refused.collectAsStateWithLifecycle()
    // Only the first refusal is shown; each button calls refusalSeen with its uuid.
    refused.firstOrNull()?.let { r ->
        AlertDialog(onDismissRequest = { app.orders.refusalSeen(r.uuid) },
            confirmButton = { TextButton(onClick = {
                app.orders.refusalSeen(r.uuid)
                picking = null; returnFor = null
                openOrder = r.uuid
            }) { Text(stringResource(R.string.open)) } },
            dismissButton = { TextButton(onClick = { app.orders.refusalSeen(r.uuid) }) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(stringResource(if (r.isReturn) R.string.return_refused_title else R.string.order_refused_title)) },
            text = { Text("${r.partnerName}\n\n${r.reason}") })
    }

    // Copied into locals so the null checks below smart-cast; historyOf and returnsOf have no copy
    // and need !!.
    val pickFor = picking
    val returnUuid = returnFor
    val orderUuid = openOrder
    val reportPartner = report
    val partnerId = openPartner
    // Branch order sets which overlay wins when several are set: picker, return, order, report,
    // order history, return history, partner, payments, then tabs.
    if (pickFor != null) {
        PartnerPicker(onPartner = { partner ->
            // pickFor is either NEW_ORDER or the order id passed from OrderScreen below.
            scope.launch { applyPartnerSelection(pickFor, app, partner, tabState, pickingState) }
        }, onDismiss = { picking = null })
    } else if (returnUuid != null) {
        ReturnPicker(returnUuid, { returnFor = null }, onSessionExpired)
    } else if (orderUuid != null) {
        // Callbacks in order: close, add items, change partner, open another order.
        OrderScreen(orderUuid, { openOrder = null }, {
            // Add items: an order goes back to the catalog as the current order, a return to its picker.
            scope.launch { reopenOrder(app, orderUuid, returnForState, openOrderState, tabState) }
        }, { picking = orderUuid }, { openOrder = it })
    } else if (reportPartner != null) {
        ReportScreen(reportPartner, { report = null }, onSessionExpired)
    } else if (historyOf != null) {
        // partnerOrders = true selects the order history; the returns branch below calls the same
        // screen without it.
        HistoryScreen(historyOf!!, { historyOf = null }, { openOrder = it }, onSessionExpired, partnerOrders = true)
    } else if (returnsOf != null) {
        HistoryScreen(returnsOf!!, { returnsOf = null }, { openOrder = it }, onSessionExpired)
    } else if (partnerId != null) {
        PartnerCard(
            partnerId,
            { openPartner = null },
            ::newOrderFor,
            { report = partnerId },
            { returnsOf = partnerId },
            { partner ->
                // The new return opens behind its picker, so closing the picker shows it.
                scope.launch { createReturn(app, partner, openOrderState, returnForState) }
            },
            { historyOf = partnerId },
            onSessionExpired,
        )
    } else if (payments) {
        // payments stays true while a partner opens, and the partner branch ranks higher, so
        // closing the card returns to payments.
        PaymentsScreen({ payments = false }, { openPartner = it })
    } else Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(selected = tab == TAB_CATALOG, onClick = { tab = TAB_CATALOG },
                    icon = { Icon(Icons.Default.Store, null) }, label = { Text(stringResource(R.string.tab_catalog), maxLines = 1, softWrap = false) })
                NavigationBarItem(selected = tab == TAB_ORDERS, onClick = { tab = TAB_ORDERS },
                    icon = { Icon(Icons.Default.ReceiptLong, null) }, label = { Text(stringResource(R.string.tab_orders), maxLines = 1, softWrap = false) })
                NavigationBarItem(selected = tab == TAB_PARTNERS, onClick = { tab = TAB_PARTNERS },
                    icon = { Icon(Icons.Default.Groups, null) }, label = { Text(stringResource(R.string.tab_partners), maxLines = 1, softWrap = false) })
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(Modifier.padding(bottom = padding.calculateBottomPadding()).consumeWindowInsets(padding)) {
            when (tab) {
                TAB_ORDERS -> OrdersScreen(
                    onOpen = { openOrder = it },
                    onNew = NewOrderAction(context, pickingState, locationPermission)
                )

                TAB_PARTNERS -> PartnersScreen(onOpen = { openPartner = it }, onOpenPayments = { payments = true })

                else -> HomeScreen(
                    onLogout,
                    onSessionExpired,
                    { openOrder = it },
                    NewOrderRetryAction(context, pickingState, locationPermission)
                )
            }
        }
    }
}

/** New order: pick a partner at once if location may be used, else ask for it first. */
internal fun newOrder(
    context: Context,
    picking: MutableState<String?>,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>
) {
    // With permission allowed the picker opens at once; otherwise orderFor is left untouched, so
    // the shell's callback sets picking to NEW_ORDER after the answer.
    if (OrderLocation.allowed(context)) picking.value = NEW_ORDER
    else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}
