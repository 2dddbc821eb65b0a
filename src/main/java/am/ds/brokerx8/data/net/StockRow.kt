/*
 * Serializable stock row of item id and quantity, with reserved set to zero when the input omits
 * it.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class StockRow(
    val itemId: Int,
    val quant: Double,
    val reserved: Double = 0.0
)
