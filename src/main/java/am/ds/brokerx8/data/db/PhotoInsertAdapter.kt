/*
 * Inserts a PhotoEntity into the photos table, binding itemId, version and block to placeholders 1
 * to 3 in the order the column list names them.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PhotoInsertAdapter() : EntityInsertAdapter<PhotoEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `photos` (`itemId`,`version`,`block`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PhotoEntity) {
    statement.bindLong(1, entity.itemId.toLong())
    statement.bindText(2, entity.version)
    statement.bindLong(3, entity.block.toLong())
  }
}
