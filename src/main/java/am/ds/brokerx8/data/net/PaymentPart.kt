/*
 * Serializable share of the payment with this paymentId; order fields may be omitted and become
 * null.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PaymentPart(
    val paymentId: Int,
    val orderId: Int? = null,
    val ordnum: String? = null,
    val amount: Double
)
