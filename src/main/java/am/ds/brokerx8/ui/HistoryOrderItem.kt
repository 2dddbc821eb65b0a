/*
 * Turns each indexed order into a composable history row, formatting its creation time, mapping
 * its states to a label and colour, and following the row with a divider.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderSummary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The row content for one order in the [HistoryScreen] list, as a `fun interface`.
 */
private fun interface HistoryOrderItem {
    @Composable
    fun LazyItemScope.row(index: Int)
}

private fun HistoryOrderItem(
    items: List<OrderSummary>,
    day: SimpleDateFormat,
    rate: Double,
    onOpenOrder: (OrderSummary) -> Unit,
) = HistoryOrderItem { index ->
    val o = items[index]
    val (label, color) = orderStateText(o.state, o.serverState)
    // The click lambda is remembered per callback and order, so the same lambda is reused while
    // neither changes.
    HistoryRow(
        day.format(Date(o.createdAt)), o.ordnum, label, color, o.lines, o.total, rate,
        remember(onOpenOrder, o) { { onOpenOrder(o) } },
    )
    HorizontalDivider()
}
