/*
 * Wraps one order line as a no-argument callback; each call stores that line in the given
 * editComment state.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.runtime.MutableState

/** OrderScreen's per-line "edit comment" action. */
private class EditCommentAction(
    private val line: OrderLineEntity,
    private val editComment: MutableState<OrderLineEntity?>
) : () -> Unit {
    override fun invoke() {
        editComment.value = line
    }
}
