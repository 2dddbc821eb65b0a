/*
 * Draws one history row, followed by a divider, for the HistoryOrder at a given index. Clicking
 * the row writes that order into the shared showing state, so any code reading showing sees the
 * selected order.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.net.HistoryOrder

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HistoryOrderItemContent(
    private val items: List<Any>,
    private val rate: Double,
    private val showing: MutableState<HistoryOrder?>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws ClassCastException if the item at index is not a HistoryOrder.
        val order = items[index] as HistoryOrder
        // The first argument is always "sent". Only the state "waiting" is passed through as is,
        // and any other state is passed as "processed".
        val (statusText, statusColor) = orderStateText(
            "sent",
            if (order.state == "waiting") "waiting" else "processed"
        )
        // Click handler is remembered per order
        val onClick = remember(order) {
            ShowOrderAction(order, showing)
        }
        HistoryRow(
            timeText = isoDay(order.orderDate),
            orderNumber = order.ordnum,
            statusText = statusText,
            statusColor = statusColor,
            itemCount = order.lines,
            usdTotal = order.total,
            rate = rate,
            onClick = onClick
        )
        HorizontalDivider()
    }
}
