/*
 * Rewrites an existing items row from an ItemEntity. bind fills the thirteen SET values and then
 * the WHERE key, and an entity whose id matches no row in the table changes nothing.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class ItemUpdateAdapter() : EntityDeleteOrUpdateAdapter<ItemEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `items` SET `id` = ?,`name` = ?,`barcode` = ?,`groupCode` = ?,`grp` = ?,`subgroup` = ?,`price` = ?,`priceRet` = ?,`vat` = ?,`unit` = ?,`search` = ?,`block` = ?,`adgCode` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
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
    // Position 14 is the WHERE id, taken from the same entity as position 1, so the update can
    // never move a row to a different id.
    statement.bindLong(14, entity.id.toLong())
  }
}
