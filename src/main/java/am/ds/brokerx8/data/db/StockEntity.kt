package am.ds.brokerx8.data.db

import androidx.room.Entity

/** Stock rows (stock dataset). */
@Entity(
    tableName = "stock",
    primaryKeys = ["itemId"]
)
/**
 * One row per item, keyed by itemId; block is the sync block it came in.
 */
data class StockEntity(
    val itemId: Int,
    val quant: Double,
    val block: Int,
    val reserved: Double = 0.0
)
