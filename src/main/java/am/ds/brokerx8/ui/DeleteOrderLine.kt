/*
 * Deletes one order line, matched by its itemId, through the repository.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository
import am.ds.brokerx8.data.db.OrderLineEntity

internal suspend fun deleteOrderLine(repository: OrderRepository, uuid: String, line: OrderLineEntity) {
    repository.deleteLine(uuid, line.itemId)
}
