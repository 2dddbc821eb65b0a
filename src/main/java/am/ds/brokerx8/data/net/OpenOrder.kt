/*
 * Serializable open order carrying total and rest amounts; ordnum defaults to null when the field
 * is absent.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OpenOrder(
    val orderId: Int,
    val ordnum: String? = null,
    val orderDate: String,
    val total: Double,
    val rest: Double
)
