/*
 * Records a payment with its amount and comment for a partner, then confirms it in a snackbar.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.db.PartnerEntity
import androidx.compose.material3.SnackbarHostState

internal suspend fun savePartnerPayment(
	app: BrokerApp,
	p: PartnerEntity,
	value: Double,
	commentText: String,
	snackbar: SnackbarHostState,
	savedText: String,
) {
	app.payments.add(p, value, commentText)
	// This line runs only if add returned without throwing. showSnackbar suspends until the
	// message is dismissed.
	snackbar.showSnackbar(savedText)
}
