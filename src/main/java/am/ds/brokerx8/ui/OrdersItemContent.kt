/*
 * Renders one order row in a lazy list, followed by a divider. It formats the creation time, picks
 * one notice for the row and wires tap and long-press to a selection set that all rows share
 * through one MutableState.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRules
import am.ds.brokerx8.data.db.OrderSummary
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import java.text.SimpleDateFormat
import java.util.Date

@Composable
private fun LazyItemScope.OrdersItemContent(
    index: Int,
    items: List<OrderSummary>,
    timeFormat: SimpleDateFormat,
    selecting: Boolean,
    termsBlocked: Map<String, OrderRules.Problem>,
    overCredit: Map<String, Double>,
    selected: MutableState<Set<String>>,
    onOpen: (OrderSummary) -> Unit
) {
    // The index must lie within items, or the lookup throws.
    val summary = items[index]
    val time = timeFormat.format(Date(summary.createdAt))
    val isSelected = selected.value.contains(summary.uuid)
    val problem = termsBlocked[summary.uuid]
    // A terms problem takes precedence; the over-credit text appears only when no problem exists
    // for this uuid, and the notice is null when neither applies.
    val block = problem?.let { termsProblemText(it) }
        ?: overCredit[summary.uuid]?.let { stringResource(R.string.credit_over, money(it)) }
    // While selecting, a tap toggles the row's selection; otherwise it opens the order.
    val onRowClick = remember(selecting, selected, summary, onOpen) {
        {
            if (selecting) {
                val current = selected.value
                // A new set is assigned rather than mutated, so the state sees the change.
                selected.value = if (summary.uuid in current) current - summary.uuid else current + summary.uuid
            } else {
                onOpen(summary)
            }
        }
    }
    val onSelectClick = remember(selected, summary) {
        {
            // Long-press only adds, so an already-selected uuid stays selected.
            selected.value = selected.value + summary.uuid
        }
    }
    OrderRow(
        order = summary,
        time = time,
        selecting = selecting,
        checked = isSelected,
        notice = block,
        onClick = onRowClick,
        onLongClick = onSelectClick
    )
    HorizontalDivider()
}
