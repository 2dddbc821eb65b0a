package am.ds.brokerx8.data.db

/** Header row of an order together with its partner name, line count and total. */
data class OrderSummary(
    val uuid: String,
    val partnerName: String,
    val createdAt: Long,
    val state: String,
    val ordnum: String?,
    val serverState: String?,
    val error: String?,
    val lines: Int,
    val total: Double,
    val kind: String,
    val partnerId: Int,
)
