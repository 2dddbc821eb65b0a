/*
 * Suspends until the repository saves text as the comment of order uuid.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.OrderRepository

internal suspend fun setOrderComment(repository: OrderRepository, uuid: String, text: String) {
    repository.setComment(uuid, text)
}
