package am.ds.brokerx8.ui

import am.ds.brokerx8.data.net.HistoryOrder

import androidx.compose.runtime.MutableState

/**
 * Setting showing to this order recomposes every reader of that state.
 */
private class ShowOrderAction(
    private val order: HistoryOrder,
    private val showing: MutableState<HistoryOrder?>
) : () -> Unit {
    override fun invoke() {
        showing.value = order
    }
}
