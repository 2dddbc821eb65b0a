/*
 * Serializable order for one partner with its lines; comment, filledAt and coordinates default to
 * null when omitted.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OrderDto(
    val uuid: String,
    val partnerId: Int,
    val comment: String? = null,
    val filledAt: String? = null,
    val coordinates: String? = null,
    val lines: List<OrderLineDto>
)
