package am.ds.brokerx8.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/** Stock rows (stock dataset). */
@Entity(
    tableName = "stock",
    primaryKeys = ["item_id", "block"]
)
/**
 * One row per item and block; the pair is the key.
 */
data class StockEntity(
    @ColumnInfo(name = "item_id") val itemId: Int,
    val quant: Double,
    val block: Int,
    val reserved: Double = 0.0
)
