/*
 * Adapts one order line to a quantity callback that saves each new quantity under that line's
 * itemId.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository
import am.ds.brokerx8.data.db.OrderLineEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** OrderScreen's per-line quantity-change callback. */
internal class QuantityChangeHandler(
    private val scope: CoroutineScope,
    private val repository: OrderRepository,
    private val uuid: String,
    private val line: OrderLineEntity
) : (Double) -> Unit {
    override fun invoke(quantity: Double) {
        // Returns at once; the write runs in a coroutine of scope and is cancelled with it.
        scope.launch { repository.setQuantity(uuid, line.itemId, quantity) }
    }
}
