/*
 * Updates the stock row whose itemId matches the entity, overwriting quant, block and reserved.
 * itemId is bound at position 1 for SET and again at position 5 for WHERE.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class StockUpdateAdapter() : EntityDeleteOrUpdateAdapter<StockEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `stock` SET `itemId` = ?,`quant` = ?,`block` = ?,`reserved` = ? WHERE `itemId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: StockEntity) {
    statement.bindLong(1, entity.itemId.toLong())
    statement.bindDouble(2, entity.quant)
    statement.bindLong(3, entity.block.toLong())
    statement.bindDouble(4, entity.reserved)
    statement.bindLong(5, entity.itemId.toLong())
  }
}
