package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderSummary

import androidx.compose.runtime.MutableState

// Row long press: toggles this order's selection.
internal class OrderRowLongClick(
    private val order: OrderSummary,
    private val selected: MutableState<List<String>>
) : () -> Unit {
    /**
     * Unlike a tap, this works whether or not selection mode is on.
     */
    override fun invoke() { selected.toggle(order.uuid) }
}
