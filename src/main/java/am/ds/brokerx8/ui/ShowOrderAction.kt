/*
 * A click action that sets showing to its order, so readers of that state see the selected order.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.net.HistoryOrder

import androidx.compose.runtime.MutableState

internal class ShowOrderAction(
    private val order: HistoryOrder,
    private val showing: MutableState<HistoryOrder?>
) : () -> Unit {
    override fun invoke() {
        showing.value = order
    }
}
