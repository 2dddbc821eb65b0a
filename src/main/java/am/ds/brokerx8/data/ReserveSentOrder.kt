/*
 * For each line of a sent order, ensures stock for the item and adds the line quantity as
 * reserved. Then it adds the order total to the partner's waiting amount; lines of 2 × 10.0 and 1
 * × 5.0 add 25.0.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.data.db.OrderEntity
import am.ds.brokerx8.data.db.OrderLineEntity

internal suspend fun reserveSentOrder(
    repository: OrderRepository,
    lines: List<OrderLineEntity>,
    order: OrderEntity
) {
    for (line in lines) {
        repository.db.sync().ensureStock(line.itemId, line.itemId / OrderRepository.STOCK_BLOCK)
        repository.db.sync().addReserved(line.itemId, line.quant)
    }
    repository.db.sync()
        .addWaiting(order.partnerId, lines.sumOf { it.quant * it.price })
}
