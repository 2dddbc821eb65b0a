/*
 * Starts an order for the given partner, then clears orderFor and openPartner and returns the tab
 * state to 0.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.db.PartnerEntity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun newOrderForPartner(
    app: BrokerApp,
    partner: PartnerEntity,
    orderFor: MutableState<PartnerEntity?>,
    openPartner: MutableState<Int?>,
    tab: MutableIntState,
) {
    // The state resets run only after the newOrder call returns.
    app.orders.newOrder(partner); orderFor.value = null; openPartner.value = null; tab.intValue = 0
}
