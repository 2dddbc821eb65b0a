/*
 * Overwrites a partners row from a PartnerEntity. Values bind in the same order as in the insert,
 * with positions 1 to 13 for the SET list and the entity's id again for the WHERE match.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class PartnerUpdateAdapter() : EntityDeleteOrUpdateAdapter<PartnerEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `partners` SET `id` = ?,`name` = ?,`vatCode` = ?,`discount` = ?,`address` = ?,`phone` = ?,`debt` = ?,`search` = ?,`block` = ?,`maxCredit` = ?,`waiting` = ?,`terms` = ?,`overdue` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PartnerEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    // A null vatCode, address, phone or debt sets the stored column to NULL rather than keeping
    // its old value.
    val _tmpVatCode: String? = entity.vatCode
    if (_tmpVatCode == null) {
      statement.bindNull(3)
    } else  {
      statement.bindText(3, _tmpVatCode)
    }
    statement.bindDouble(4, entity.discount)
    val _tmpAddress: String? = entity.address
    if (_tmpAddress == null) {
      statement.bindNull(5)
    } else  {
      statement.bindText(5, _tmpAddress)
    }
    val _tmpPhone: String? = entity.phone
    if (_tmpPhone == null) {
      statement.bindNull(6)
    } else  {
      statement.bindText(6, _tmpPhone)
    }
    val _tmpDebt: Double? = entity.debt
    if (_tmpDebt == null) {
      statement.bindNull(7)
    } else  {
      statement.bindDouble(7, _tmpDebt)
    }
    statement.bindText(8, entity.search)
    statement.bindLong(9, entity.block.toLong())
    statement.bindDouble(10, entity.maxCredit)
    statement.bindDouble(11, entity.waiting)
    statement.bindText(12, entity.terms)
    statement.bindText(13, entity.overdue)
    // Position 14 matches the row by id. Because it equals the SET id at position 1, a partner
    // with no matching row is simply left unchanged.
    statement.bindLong(14, entity.id.toLong())
  }
}
