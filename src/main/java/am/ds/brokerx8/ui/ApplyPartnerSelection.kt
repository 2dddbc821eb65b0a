/*
 * Routes a picked partner to a target: "new" starts an order and shows tab 0, and any other value
 * names the order whose partner is set.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.db.PartnerEntity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun applyPartnerSelection(
    target: String,
    app: BrokerApp,
    partner: PartnerEntity,
    tab: MutableIntState,
    picking: MutableState<String?>,
) {
    if (target == "new") { app.orders.newOrder(partner); tab.intValue = 0 }
    else app.orders.setPartner(target, partner)
    // Cleared in both branches, which closes the picker.
    picking.value = null
}
