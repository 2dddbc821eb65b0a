/*
 * Tap handler for a payment row. A payment in state "sent" opens its partner by id, and a payment
 * in any other state is stored in acting.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.PaymentEntity
import androidx.compose.runtime.MutableState

internal class PaymentRowTapAction(
	val p: PaymentEntity,
	val onOpenPartner: (Int) -> Unit,
	val acting: MutableState<PaymentEntity?>,
) : () -> Unit {
	override fun invoke() {
		if (p.state == "sent") onOpenPartner(p.partnerId) else acting.value = p
	}
}
