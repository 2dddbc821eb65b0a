/*
 * Serializable report row: date, kind and amount are required, while number defaults to null.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ReportRow(
    val date: String,
    val kind: String,
    val number: String? = null,
    val amount: Double
)
