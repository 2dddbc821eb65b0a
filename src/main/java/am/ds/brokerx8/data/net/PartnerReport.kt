/*
 * Holds a partner report's period, opening and closing balances, sales, purchases, returns,
 * payments and rows, decoded with kotlinx.serialization.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "in" fills purchases, and returns becomes 0.0 when its key is absent.
 */
@Serializable
data class PartnerReport(
    val from: String,
    val to: String,
    val begin: Double,
    val sales: Double,
    @SerialName("in") val purchases: Double,
    val returns: Double = 0.0,
    val payIn: Double,
    val payOut: Double,
    val end: Double,
    val rows: List<ReportRow>,
)
