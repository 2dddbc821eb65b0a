/*
 * Renders a PaymentRow, with showPartner off, and a divider below it for each index of a lazy list
 * of payments.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.PaymentEntity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PartnerCardPaymentItem(
	val items: List<PaymentEntity>,
	val rate: Double,
	val deleting: MutableState<PaymentEntity?>,
) {
	@Composable
	operator fun invoke(
		lazyItemScope: LazyItemScope,
		index: Int,
	) {
		val p = items[index]
		// The tap lambda is remembered per payment. Tapping a payment whose state is not "sent"
		// puts it in deleting, and tapping a sent payment does nothing.
		PaymentRow(p, showPartner = false, rate, remember(p) { { if (p.state != "sent") deleting.value = p } })
		HorizontalDivider()
	}
}
