/*
 * Serializable history entry pairing an item's id and name with quantity and price.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class HistoryLine(
    val itemId: Int,
    val name: String,
    val quant: Double,
    val price: Double
)
