/*
 * A no-argument click action that passes the order's uuid to onOpenOrder when it is invoked.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderSummary

internal class OpenOrderAction(
    private val onOpenOrder: (String) -> Unit,
    private val order: OrderSummary
) : () -> Unit {
    override fun invoke() = onOpenOrder(order.uuid)
}
