/*
 * Maps a list index to the key of items[index], using the supplied key function.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderLineEntity

class OrderScreenItemKey(
    private val key: (OrderLineEntity) -> Any,
    private val items: List<OrderLineEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
