/*
 * Deletes each order whose uuid is listed, one DAO call per id.
 */
package am.ds.brokerx8.data

internal suspend fun deleteOrdersInRepository(
    repository: OrderRepository,
    uuids: List<String>,
) {
    for (id in uuids) repository.dao.deleteOrder(id)
}
