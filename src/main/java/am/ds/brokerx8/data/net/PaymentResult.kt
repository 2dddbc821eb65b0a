package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/**
 * The parts the server split the payment into, whether it had the payment already, and the
 * partner's debt after it.
 */
@Serializable
data class PaymentResult(
    val rows: List<PaymentPart> = emptyList(),
    val duplicate: Boolean = false,
    val debt: Double? = null
)
