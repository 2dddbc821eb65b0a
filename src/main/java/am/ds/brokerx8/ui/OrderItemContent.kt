package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderSummary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache

import java.text.SimpleDateFormat
import java.util.Date

private class OrderItemContent(
    private val items: List<Any>,
    private val format: SimpleDateFormat,
    private val rate: Double,
    private val onOpenOrder: (String) -> Unit
) : ((LazyItemScope, Int, Composer, Int) -> Unit) {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Throws ClassCastException if this list holds anything other than OrderSummary.
        val order = items[index] as OrderSummary
        // Status text and color depend on both the local stage and serverState.
        val (statusText, statusColor) = orderStateText(
            order.state,
            order.serverState,
            composer = composer,
            changed = 0
        )
        // Click handler is remembered per callback and order
        val onClick = composer.cache(composer.changed(onOpenOrder) or composer.changed(order)) {
            // Built again only when onOpenOrder or the order changes, so HistoryRow otherwise gets
            // the same instance.
            OpenOrderAction(onOpenOrder, order)
        }
        // Date(long) treats createdAt as epoch milliseconds, formatted with the shared format.
        HistoryRow(
            timeText = format.format(Date(order.createdAt)),
            orderNumber = order.ordnum,
            statusText = statusText,
            statusColor = statusColor,
            itemCount = order.lines,
            usdTotal = order.total,
            rate = rate,
            onClick = onClick,
            composer = composer,
            changed = 0
        )
        // Every row, the last included, gets a divider below it.
        HorizontalDivider(composer = composer, changed = 0)
    }
}
