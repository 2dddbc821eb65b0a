/*
 * Upserts a copy of each order marked queued, stamped with the fill time and coordinates, with its
 * error cleared.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.data.db.OrderEntity

internal suspend fun queueOrders(repository: OrderRepository, orders: List<OrderEntity>, now: Long, coordinates: String) {
    for (o in orders) {
        repository.dao.upsert(o.copy(filledAt = now, coordinates = coordinates, state = "queued", error = null))
    }
}
