package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.db.PartnerEntity

import androidx.compose.runtime.MutableState

/**
 * Repeats the order's [items] for [partner]. When the second value of the result is zero
 * the new draft is opened via [onRepeated]; otherwise the result is kept in [repeated]
 * so the dialog can show it.
 */
internal suspend fun repeatServerOrder(
    app: BrokerApp,
    partner: PartnerEntity,
    items: List<Pair<Int, Double>>,
    onRepeated: (String) -> Unit,
    repeated: MutableState<Pair<String, Int>?>,
) {
    val result = app.orders.repeat(partner, items)
    val (draftUuid, dropped) = result
    when {
        // Only a zero count opens the draft directly; any other count, even negative, stores the
        // whole pair for the dialog instead.
        dropped == 0 -> onRepeated(draftUuid)
        else -> repeated.value = result
    }
}
