/*
 * Renders one row of a report list inside a lazy list item, given the list once and an index on
 * each call. The row's kind string picks the layout. Begin and balance rows become a shaded line
 * with the row's day and a labelled amount. Every other kind becomes a label, an optional document
 * number and an amount in a color tied to the kind, followed by a divider. Labels come from string
 * resources, so the text follows the app's locale.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.net.ReportRow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Draws the row at idx; an idx outside items throws.
 */
class ReportItemContent(private val items: List<ReportRow>) {
    
    /**
     * Kinds are compared as exact, case-sensitive strings.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val row = items[idx]
        // Begin and balance rows render as a shaded summary line with a date and no divider.
        if (row.kind == "begin" || row.kind == "balance") {
            // The condition above admits only these two kinds, so anything but "begin" gets the
            // balance label.
            val label = if (row.kind == "begin") stringResource(R.string.report_begin) else stringResource(R.string.report_balance)
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The date stays on one line; the weighted amount text takes the remaining width.
                Text(isoDay(row.date), Modifier.padding(end = 12.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1, softWrap = false)
                // The label and the amount are separated by two spaces and aligned to the row's
                // end.
                Text("$label  ${money(row.amount)}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
            }
        } else {
            // Every kind not matched above, unknown ones included, shows as pay-out in the error
            // color.
            val (label, color) = when (row.kind) {
                "sale" -> stringResource(R.string.report_sale) to MaterialTheme.colorScheme.onSurface
                "in" -> stringResource(R.string.report_in) to MaterialTheme.colorScheme.tertiary
                "return" -> stringResource(R.string.report_return) to MaterialTheme.colorScheme.tertiary
                "pay_in" -> stringResource(R.string.report_pay_in) to MaterialTheme.colorScheme.primary
                else -> stringResource(R.string.report_pay_out) to MaterialTheme.colorScheme.error
            }
            // Number 12 gives the suffix " № 12"; a null number adds nothing.
            val num = row.number?.let { " № $it" } ?: ""
            // Movement rows use 8 dp vertical padding, against 6 dp for summary rows, and have no
            // background.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weighted label takes all the width the amount leaves, pushing the amount to
                // the row's end.
                Text(label + num, Modifier.weight(1f), color = color)
                // The amount shares the label's color, so both show the kind.
                Text(money(row.amount), color = color)
            }
            // Only movement rows get a divider beneath them.
            HorizontalDivider()
        }
    }
}
