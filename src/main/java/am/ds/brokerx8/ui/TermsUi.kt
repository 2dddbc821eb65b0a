/*
 * Turns an order-rules problem into localized text, listing mixed groups comma-separated and
 * choosing the overdue wording by whether a group is set.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.OrderRules
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Text for a terms problem. */
@Composable
fun termsProblemText(problem: OrderRules.Problem): String = when (problem) {
    is OrderRules.Problem.Mixed ->
        stringResource(R.string.terms_mixed_order, problem.termGroup, problem.groups.joinToString(", "))

    is OrderRules.Problem.Overdue -> if (problem.group != null) {
        // The overdue block is limited to one group.
        stringResource(R.string.terms_block_group, problem.group, problem.count, money(problem.amount))
    } else {
        // A null group means the block covers all groups.
        stringResource(R.string.terms_block_all, problem.count, money(problem.amount))
    }
}
