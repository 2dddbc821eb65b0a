/*
 * Wraps one order line as a no-argument callback; each call stores that line in the given
 * editDiscount state.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.runtime.MutableState

/** OrderScreen's per-line "edit discount" action. */
private class EditDiscountAction(
    private val line: OrderLineEntity,
    private val editDiscount: MutableState<OrderLineEntity?>
) : () -> Unit {
    override fun invoke() {
        editDiscount.value = line
    }
}
