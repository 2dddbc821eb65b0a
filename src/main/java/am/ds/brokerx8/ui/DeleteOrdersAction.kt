package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp

// Deletes the given orders through the repository.
internal class DeleteOrdersAction(
    private val app: BrokerApp,
    private val uuids: List<String>
) {
    /**
     * The list goes to the repository exactly as given, empty or not.
     */
    suspend operator fun invoke() { app.orders.deleteOrders(uuids) }
}
