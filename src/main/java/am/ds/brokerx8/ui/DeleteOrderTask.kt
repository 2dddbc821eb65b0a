/*
 * Deletes the order, then calls onBack; if the delete throws, onBack never runs.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository

internal suspend fun deleteOrderTask(repository: OrderRepository, uuid: String, onBack: () -> Unit) {
    repository.deleteOrder(uuid)
    onBack()
}
