/*
 * Updates the sync_blocks row identified by the pair of dataset and number. The WHERE clause
 * therefore needs both values, which are bound at positions 4 and 5 after the three SET values.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class SyncBlockUpdateAdapter() : EntityDeleteOrUpdateAdapter<SyncBlockEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `sync_blocks` SET `dataset` = ?,`number` = ?,`hash` = ? WHERE `dataset` = ? AND `number` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SyncBlockEntity) {
    statement.bindText(1, entity.dataset)
    statement.bindLong(2, entity.number.toLong())
    statement.bindText(3, entity.hash)
    statement.bindText(4, entity.dataset)
    statement.bindLong(5, entity.number.toLong())
  }
}
