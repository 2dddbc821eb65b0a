package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/** Server response for order status check */
@Serializable
data class OrderStatus(
    val uuid: String,
    val orderId: Int,
    val ordnum: String? = null,
    val state: String
)
