/*
 * Draws one row, followed by a divider, for the OrderSummary at a given index. The row shows the
 * creation time formatted with the shared format. A click passes the order's uuid to onOpenOrder
 * through an OpenOrderAction.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderSummary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import java.text.SimpleDateFormat
import java.util.Date

internal class OrderItemContent(
    private val items: List<Any>,
    private val format: SimpleDateFormat,
    private val rate: Double,
    private val onOpenOrder: (String) -> Unit
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws ClassCastException if the item at index is not an OrderSummary.
        val order = items[index] as OrderSummary
        // The status text and color come from both the order's local state and its serverState.
        val (statusText, statusColor) = orderStateText(
            order.state,
            order.serverState
        )
        // Click handler is remembered per callback and order
        val onClick = remember(onOpenOrder, order) {
            OpenOrderAction(onOpenOrder, order)
        }
        HistoryRow(
            timeText = format.format(Date(order.createdAt)),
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
