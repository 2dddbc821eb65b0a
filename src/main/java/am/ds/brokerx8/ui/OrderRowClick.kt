package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderSummary

import androidx.compose.runtime.MutableState

// Row tap: toggles selection inside selection mode, otherwise opens the order.
internal class OrderRowClick(
    private val selecting: Boolean,
    private val order: OrderSummary,
    private val onOpen: (String) -> Unit,
    private val selected: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // While selecting, a tap never opens the order.
        if (selecting) {
            selected.toggle(order.uuid)
        } else {
            onOpen(order.uuid)
        }
    }
}
