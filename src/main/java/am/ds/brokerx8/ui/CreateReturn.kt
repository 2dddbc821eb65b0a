package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.db.PartnerEntity
import androidx.compose.runtime.MutableState

internal suspend fun createReturn(
    app: BrokerApp,
    partner: PartnerEntity,
    openOrder: MutableState<String?>,
    returnPick: MutableState<String?>,
) {
    // Both states below are set to the key newReturn gives, so they name the same return.
    val uuid = app.orders.newReturn(partner)
    // open the fresh return and go straight to picking what comes back
    openOrder.value = uuid
    returnPick.value = uuid
}
