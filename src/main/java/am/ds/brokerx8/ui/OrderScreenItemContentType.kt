/*
 * Turns an entity-based contentType function into an index-based one by looking up items[index].
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderLineEntity

class OrderScreenItemContentType(
    private val contentType: (OrderLineEntity) -> Any?,
    private val items: List<OrderLineEntity>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
