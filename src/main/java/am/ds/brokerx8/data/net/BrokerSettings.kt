package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/**
 * Broker settings. Every field has a default, so keys missing from the input decode to it.
 */
@Serializable
data class BrokerSettings(
    val locationId: Int = 1,
    val priceNo: Int = 1,
    val sendPriceWithoutVat: Boolean = false,
    val showStock: Boolean = true,
    val onlyInStock: Boolean = false,
    val showDebt: Boolean = false,
    val partnerGroup: String? = null,
    val customersOnly: Boolean = false,
    val partnerNameWithVatCode: Boolean = false,
    val canAddPayment: Boolean = false,
    val paymentByOrder: Boolean = false,
    val canSeePartnerReport: Boolean = false,
    val canAddReturn: Boolean = false,
)
