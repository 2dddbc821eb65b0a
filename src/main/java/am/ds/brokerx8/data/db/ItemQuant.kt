package am.ds.brokerx8.data.db

// Item id with a quantity.
data class ItemQuant(
    val itemId: Int,
    val quant: Double
)
