/*
 * Asks the app's payments store to retry the payment with this uuid.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.db.PaymentEntity

internal suspend fun retryPayment(app: BrokerApp, p: PaymentEntity) {
	app.payments.retry(p.uuid)
}
