/*
 * Inserts a SyncBlockEntity into sync_blocks, binding dataset and hash as text and number as a
 * 64-bit integer at placeholders 1 to 3.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SyncBlockInsertAdapter() : EntityInsertAdapter<SyncBlockEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `sync_blocks` (`dataset`,`number`,`hash`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncBlockEntity) {
    statement.bindText(1, entity.dataset)
    statement.bindLong(2, entity.number.toLong())
    statement.bindText(3, entity.hash)
  }
}
