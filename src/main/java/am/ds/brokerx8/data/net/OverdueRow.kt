package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/** One overdue group with its count and amount. */
@Serializable
data class OverdueRow(
    val group: String,
    val count: Int,
    val amount: Double
)
