/*
 * Stores an order line's comment in the repository, identified by order uuid and itemId.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository
import am.ds.brokerx8.data.db.OrderLineEntity

internal suspend fun orderLineCommentUpdate(
    repository: OrderRepository,
    uuid: String,
    line: OrderLineEntity,
    value: String
) {
    repository.setLineComment(uuid, line.itemId, value)
}
