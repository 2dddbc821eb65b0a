/*
 * Updates the photos row keyed by itemId. bind sets itemId, version and block, then binds itemId a
 * second time for the WHERE clause, so the key itself stays the same.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class PhotoUpdateAdapter() : EntityDeleteOrUpdateAdapter<PhotoEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `photos` SET `itemId` = ?,`version` = ?,`block` = ? WHERE `itemId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PhotoEntity) {
    statement.bindLong(1, entity.itemId.toLong())
    statement.bindText(2, entity.version)
    statement.bindLong(3, entity.block.toLong())
    statement.bindLong(4, entity.itemId.toLong())
  }
}
