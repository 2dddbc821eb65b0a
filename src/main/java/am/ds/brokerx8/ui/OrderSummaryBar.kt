/*
 * Shows the order total, an optional second total line, at most one warning, and optionally the
 * packaging and submit buttons. Everything shown is derived from the parameters and the two State
 * values, which are read during composition. The composable performs no actions itself: packaging
 * goes through the onPackaging callback, and submit only sets the shared submitRequested flag for
 * the caller to act on.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRules
import am.ds.brokerx8.data.db.OrderLineEntity
import am.ds.brokerx8.data.db.PartnerCredit
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Bottom bar of the order screen: the total, a terms problem or credit warning,
// and the packaging and submit buttons.
@Composable
private fun OrderSummary(
    problem: OrderRules.Problem?,
    creditOver: Boolean,
    showButtons: Boolean,
    total: Double,
    rate: Double,
    creditRow: State<PartnerCredit?>,
    onPackaging: () -> Unit,
    lines: State<List<OrderLineEntity>>,
    submitRequested: MutableState<Boolean>,
) {
    // navigationBarsPadding keeps the bar clear of the system navigation bar when it is drawn at
    // the bottom of the screen.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the label fill the free space, which pushes the amount column to
            // the right edge.
            Text(stringResource(R.string.order_total), modifier = Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Text(money(total), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The smaller second line appears only when amd(total, rate) returns a value, not
                // null.
                amd(total, rate)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        when {
            // when shows only the first matching branch, so a terms problem hides the credit
            // warning even when creditOver is also true.
            problem != null -> Text(
                termsProblemText(problem),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp),
            )
            // The !! means this branch expects creditRow to hold a row whenever creditOver is
            // true.
            creditOver -> Text(
                stringResource(R.string.credit_over, money(creditRow.value!!.maxCredit)),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // Hiding the buttons leaves the total and any warning visible.
        if (showButtons) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f, so they split the row width equally.
                OutlinedButton(onClick = onPackaging, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.btn_packaging_short))
                }
                // Submitting needs at least one line, no credit overrun and no terms problem.
                val submitOk = lines.value.isNotEmpty() && !creditOver && (problem == null)
                // A click only sets the flag to true; whatever observes submitRequested carries
                // out the submit.
                Button(onClick = { submitRequested.value = true }, modifier = Modifier.weight(1f), enabled = submitOk) {
                    Text(stringResource(R.string.submit))
                }
            }
        }
    }
}
