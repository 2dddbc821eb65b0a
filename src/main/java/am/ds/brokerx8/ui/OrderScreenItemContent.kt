/*
 * Draws one order line in a lazy list: it takes the line at the given index, converts its shortage
 * to Double and passes it with remembered callbacks to LineRow, then adds a divider. Quantity
 * changes and removal run as coroutines in the given scope, while discount and comment actions
 * only set the shared MutableState holders to this line.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository
import am.ds.brokerx8.data.db.OrderLineEntity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OrderScreenItemContent(
    private val items: List<OrderLineEntity>,
    private val editable: Boolean,
    private val shortOf: (OrderLineEntity) -> Number,
    private val showStock: Boolean,
    private val isReturn: Boolean,
    private val scope: CoroutineScope,
    private val repo: OrderRepository,
    private val uuid: String,
    private val editDiscount: MutableState<OrderLineEntity?>,
    private val editComment: MutableState<OrderLineEntity?>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val l = items[index]
        val shortage = shortOf(l).toDouble()
        // Remembered per line, so a changed entity gets a new handler.
        val onQtyChange: (Double) -> Unit = remember(scope, repo, uuid, l) { QuantityChangeHandler(scope, repo, uuid, l) }
        val onDiscount: () -> Unit = remember(l) {
            { editDiscount.value = l }
        }
        val onComment: () -> Unit = remember(l) {
            { editComment.value = l }
        }
        val onRemove: () -> Unit = remember(scope, repo, uuid, l) {
            {
                scope.launch { deleteOrderLine(repo, uuid, l) }
            }
        }
        LineRow(l, editable, shortage, showStock, isReturn, onQtyChange, onDiscount, onComment, onRemove)
        HorizontalDivider()
    }
}
