/*
 * Holds one past order's summary fields for kotlinx.serialization to decode.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/**
 * A missing ordnum decodes as null, but every other field is required.
 */
@Serializable
data class HistoryOrder(
  val orderId: Int,
  val ordnum: String? = null,
  val orderDate: String,
  val total: Double,
  val state: String,
  val lines: Int
)
