/*
 * One serializable return line: an item id and a quantity, which can be fractional.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ReturnLineDto(
    val itemId: Int,
    val quant: Double,
)
