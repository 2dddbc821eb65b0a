/*
 * Maps one ItemEntity onto a row of the items table: createQuery supplies the INSERT text, and
 * bind fills its thirteen placeholders from the entity before each execution.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ItemInsertAdapter() : EntityInsertAdapter<ItemEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `items` (`id`,`name`,`barcode`,`groupCode`,`grp`,`subgroup`,`price`,`priceRet`,`vat`,`unit`,`search`,`block`,`adgCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
    // Positions start at 1 and follow the column list in the SQL, so moving a column there means
    // renumbering every bind call below.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.barcode)
    statement.bindText(4, entity.groupCode)
    statement.bindText(5, entity.grp)
    statement.bindText(6, entity.subgroup)
    statement.bindDouble(7, entity.price)
    statement.bindDouble(8, entity.priceRet)
    statement.bindLong(9, entity.vat.toLong())
    statement.bindText(10, entity.unit)
    statement.bindText(11, entity.search)
    statement.bindLong(12, entity.block.toLong())
    statement.bindText(13, entity.adgCode)
  }
}
