/*
 * Deletes a stored payment by its uuid through the app's payments store.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.db.PaymentEntity

internal suspend fun deletePayment(app: BrokerApp, p: PaymentEntity) {
	app.payments.delete(p.uuid)
}
