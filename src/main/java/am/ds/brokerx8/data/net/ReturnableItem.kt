/*
 * Serializable item record with price and amounts bought, returned and left; decoding needs every
 * field, since none has a default.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ReturnableItem(
    val itemId: Int,
    val name: String,
    val price: Double,
    val bought: Double,
    val returned: Double,
    val left: Double,
    val lastSale: String
)
