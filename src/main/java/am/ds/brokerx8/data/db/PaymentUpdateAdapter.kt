/*
 * Supplies the UPDATE that the upsert adapter in PaymentDao_Impl falls back to when the insert
 * conflicts. It rewrites every column of the row whose uuid matches the entity, binding positions
 * 1 to 10 in the same layout as the insert adapter.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class PaymentUpdateAdapter : EntityDeleteOrUpdateAdapter<PaymentEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `payments` SET `uuid` = ?,`partnerId` = ?,`partnerName` = ?,`amount` = ?,`comment` = ?,`createdAt` = ?,`state` = ?,`sentAt` = ?,`orders` = ?,`error` = ? WHERE `uuid` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PaymentEntity) {
    statement.bindText(1, entity.uuid)
    statement.bindLong(2, entity.partnerId.toLong())
    statement.bindText(3, entity.partnerName)
    statement.bindDouble(4, entity.amount)
    statement.bindText(5, entity.comment)
    statement.bindLong(6, entity.createdAt)
    statement.bindText(7, entity.state)
    val _tmpSentAt: Long? = entity.sentAt
    if (_tmpSentAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpSentAt)
    }
    val _tmpOrders: String? = entity.orders
    if (_tmpOrders == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpOrders)
    }
    val _tmpError: String? = entity.error
    if (_tmpError == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpError)
    }
    // Placeholder 11 is the WHERE key. Because it gets the same uuid as position 1, the matched
    // row keeps its key while its other columns are overwritten.
    statement.bindText(11, entity.uuid)
  }
}
