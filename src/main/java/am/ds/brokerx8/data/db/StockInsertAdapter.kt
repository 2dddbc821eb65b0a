/*
 * Inserts a StockEntity into the stock table. bind places itemId and block as 64-bit integers and
 * quant and reserved as doubles, in the column order of the INSERT.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class StockInsertAdapter() : EntityInsertAdapter<StockEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `stock` (`itemId`,`quant`,`block`,`reserved`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StockEntity) {
    statement.bindLong(1, entity.itemId.toLong())
    statement.bindDouble(2, entity.quant)
    statement.bindLong(3, entity.block.toLong())
    statement.bindDouble(4, entity.reserved)
  }
}
