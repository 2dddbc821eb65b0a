package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/** One line of an order. */
@Serializable
data class OrderLineDto(
    val itemId: Int,
    val quant: Double,
    val price: Double,
    val discount: Double? = null,
    val comment: String? = null,
)
