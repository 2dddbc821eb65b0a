package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun reopenOrder(
    app: BrokerApp,
    uuid: String,
    returnPick: MutableState<String?>,
    openOrder: MutableState<String?>,
    tab: MutableIntState,
) {
    // Kind is read before reopening; a missing order gives null and takes the else branch.
    val kind = app.db.orders().orderNow(uuid)?.kind
    app.orders.reopen(uuid)
    if (kind == "return") returnPick.value = uuid // a return reopens into the return picker
    else { openOrder.value = null; tab.intValue = 0 } // anything else closes the open order and goes to the first tab
}
