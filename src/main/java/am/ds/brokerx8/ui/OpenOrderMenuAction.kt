/*
 * A no-argument action, visible only in this file, that hands the order's uuid to onOpenOrder.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.OrderSummary

private class OpenOrderMenuAction(
    private val onOpenOrder: (String) -> Unit,
    private val order: OrderSummary
) : () -> Unit {
    override fun invoke() = onOpenOrder(order.uuid)
}
