/*
 * Implements the payment data access object on a Room database, reading and writing rows of the
 * payments table through prepared SQLite statements. Writes go through performSuspending on a
 * writable connection inside a transaction. One-shot reads ask for a read-only connection without
 * one. The two list queries return Flows built with createFlow, which re-run their query whenever
 * Room reports a change to the payments table, so an upsert, delete or purge here makes open
 * observers receive a fresh list. Every read maps each row to a PaymentEntity the same way, with
 * the three nullable columns checked for NULL before they are read.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

public class PaymentDao_Impl(
  __db: RoomDatabase,
) : PaymentDao {
  /**
   * Database handle behind every connection and every table-tracked flow; it is set once in the
   * init block from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Upsert tries the INSERT first. If that fails on a primary-key or unique conflict, it runs the
   * UPDATE keyed on uuid for the same entity instead.
   */
  private val __upsertAdapterOfPaymentEntity: EntityUpsertAdapter<PaymentEntity> = EntityUpsertAdapter<PaymentEntity>(PaymentInsertAdapter(), PaymentUpdateAdapter())
  init {
    this.__db = __db
  }

  /**
   * Runs writable (isReadOnly false) and inside a transaction (true), so the insert attempt and
   * any fallback update share one connection and commit as one unit.
   */
  public override suspend fun upsert(payment: PaymentEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfPaymentEntity.upsert(_connection, payment)
  }

  /**
   * Newest payments come first because of the DESC sort on createdAt; rows with equal createdAt
   * come back in no defined order.
   */
  public override fun all(): Flow<List<PaymentEntity>> {
    val _sql: String = "SELECT * FROM payments ORDER BY createdAt DESC"
    // The false argument runs the block without a transaction. The table list tells Room to re-run
    // the block and emit a new list after each change to payments; an empty table emits an empty
    // list rather than nothing.
    return createFlow(__db, false, arrayOf("payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so it is released even when a column lookup or a row
      // read throws.
      try {
        // Indexes are looked up by name once per query run, not once per row.
        // getColumnIndexOrThrow fails the whole query if a column is missing from the result, for
        // example after the column is renamed.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfPartnerId: Int = getColumnIndexOrThrow(_stmt, "partnerId")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfOrders: Int = getColumnIndexOrThrow(_stmt, "orders")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        // step moves to the next row and returns false once rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpPartnerId: Int
          // The column is read as a 64-bit integer and narrowed with toInt, which keeps only the
          // low 32 bits, so a stored 4294967297 would come back as 1.
          _tmpPartnerId = _stmt.getLong(_columnIndexOfPartnerId).toInt()
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          // sentAt, orders and error may hold SQL NULL, so each is tested with isNull first and
          // mapped to Kotlin null; the other columns are read directly.
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpOrders: String?
          if (_stmt.isNull(_columnIndexOfOrders)) {
            _tmpOrders = null
          } else {
            _tmpOrders = _stmt.getText(_columnIndexOfOrders)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          // Arguments are positional and must stay in the order in which PaymentEntity declares
          // its constructor parameters.
          _item = PaymentEntity(_tmpUuid,_tmpPartnerId,_tmpPartnerName,_tmpAmount,_tmpComment,_tmpCreatedAt,_tmpState,_tmpSentAt,_tmpOrders,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as all, limited to one partner. The id is bound as a Long, the same
   * way the insert adapter writes partnerId.
   */
  public override fun ofPartner(partnerId: Int): Flow<List<PaymentEntity>> {
    val _sql: String = "SELECT * FROM payments WHERE partnerId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameters are 1-based, so index 1 fills the single placeholder.
        _stmt.bindLong(_argIndex, partnerId.toLong())
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfPartnerId: Int = getColumnIndexOrThrow(_stmt, "partnerId")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfOrders: Int = getColumnIndexOrThrow(_stmt, "orders")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpPartnerId: Int
          _tmpPartnerId = _stmt.getLong(_columnIndexOfPartnerId).toInt()
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpOrders: String?
          if (_stmt.isNull(_columnIndexOfOrders)) {
            _tmpOrders = null
          } else {
            _tmpOrders = _stmt.getText(_columnIndexOfOrders)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = PaymentEntity(_tmpUuid,_tmpPartnerId,_tmpPartnerName,_tmpAmount,_tmpComment,_tmpCreatedAt,_tmpState,_tmpSentAt,_tmpOrders,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the two Flow queries, this returns one snapshot and sorts ascending by createdAt, so
   * the earliest created payment comes first. state must equal the bound text exactly.
   */
  public override suspend fun withState(state: String): List<PaymentEntity> {
    val _sql: String = "SELECT * FROM payments WHERE state = ? ORDER BY createdAt"
    // true, false asks for a read-only connection and no transaction, since the query only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfPartnerId: Int = getColumnIndexOrThrow(_stmt, "partnerId")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfOrders: Int = getColumnIndexOrThrow(_stmt, "orders")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpPartnerId: Int
          _tmpPartnerId = _stmt.getLong(_columnIndexOfPartnerId).toInt()
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpOrders: String?
          if (_stmt.isNull(_columnIndexOfOrders)) {
            _tmpOrders = null
          } else {
            _tmpOrders = _stmt.getText(_columnIndexOfOrders)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = PaymentEntity(_tmpUuid,_tmpPartnerId,_tmpPartnerName,_tmpAmount,_tmpComment,_tmpCreatedAt,_tmpState,_tmpSentAt,_tmpOrders,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the payment with this uuid once and does not observe later changes.
   */
  public override suspend fun paymentNow(uuid: String): PaymentEntity? {
    val _sql: String = "SELECT * FROM payments WHERE uuid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfPartnerId: Int = getColumnIndexOrThrow(_stmt, "partnerId")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfOrders: Int = getColumnIndexOrThrow(_stmt, "orders")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // Only the first row is read. When nothing matches, step returns false and the result is
        // null.
        val _result: PaymentEntity?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpPartnerId: Int
          _tmpPartnerId = _stmt.getLong(_columnIndexOfPartnerId).toInt()
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpOrders: String?
          if (_stmt.isNull(_columnIndexOfOrders)) {
            _tmpOrders = null
          } else {
            _tmpOrders = _stmt.getText(_columnIndexOfOrders)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result = PaymentEntity(_tmpUuid,_tmpPartnerId,_tmpPartnerName,_tmpAmount,_tmpComment,_tmpCreatedAt,_tmpState,_tmpSentAt,_tmpOrders,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this uuid. A uuid with no matching row deletes nothing and returns
   * normally.
   */
  public override suspend fun delete(uuid: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM payments WHERE uuid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uuid)
      // One step runs the DELETE; its Boolean result is ignored because the statement yields no
      // rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes sent payments whose sentAt is strictly earlier than before. With before = 1000, a row
   * sent at 999 is removed and one sent at 1000 stays. Rows with a NULL sentAt are kept, because
   * NULL < ? is never true in SQL. state must equal the literal 'sent'.
   */
  public override suspend fun purgeSent(before: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM payments WHERE state = 'sent' AND sentAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, before)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list of required type converters is empty, since each column maps directly to a String,
   * Int, Long or Double.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
