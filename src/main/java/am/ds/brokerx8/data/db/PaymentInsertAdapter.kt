/*
 * Supplies the INSERT statement that the upsert adapter in PaymentDao_Impl tries first. It binds
 * all ten PaymentEntity fields to placeholders 1 through 10 in the column order of the query text,
 * and binds absent nullable fields with bindNull so they are stored as SQL NULL.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PaymentInsertAdapter : EntityInsertAdapter<PaymentEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `payments` (`uuid`,`partnerId`,`partnerName`,`amount`,`comment`,`createdAt`,`state`,`sentAt`,`orders`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PaymentEntity) {
    statement.bindText(1, entity.uuid)
    statement.bindLong(2, entity.partnerId.toLong())
    statement.bindText(3, entity.partnerName)
    statement.bindDouble(4, entity.amount)
    statement.bindText(5, entity.comment)
    statement.bindLong(6, entity.createdAt)
    statement.bindText(7, entity.state)
    // Positions 8 to 10 must match the order of sentAt, orders and error in createQuery;
    // reordering either side stores values in the wrong columns.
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
  }
}
