/*
 * Stores and reads sales orders and their lines in a Room SQLite database, implementing OrderDao
 * with SQL statements whose parameters are bound by position. Writes go either through two upsert
 * adapters or through DELETE statements, and each one runs in a write transaction on the shared
 * RoomDatabase. Orders are keyed by uuid and lines by orderUuid plus itemId. One-shot reads run
 * once on a read-only connection and return a value. The Flow-returning reads run their query
 * again whenever a table they list changes. Several aggregate queries work only over orders that
 * are not yet in state 'sent' and have kind 'order'; from these they derive totals, per-partner
 * credit use and per-item quantities.
 */
package am.ds.brokerx8.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and builds its two adapters once in init, so every call reuses the same
 * SQL text; beyond these three fields the class keeps no state, and each method prepares and
 * closes its own statement.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OrderDao_Impl(
  __db: RoomDatabase,
) : OrderDao {
  /**
   * Database that every method runs against; its connections, transactions and table-change
   * tracking back all the reads, writes and flows below.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole OrderEntity: it tries the INSERT first and, when that hits a unique-key
   * conflict on an existing uuid, runs the UPDATE instead, so callers need not know whether the
   * order already exists.
   */
  private val __upsertAdapterOfOrderEntity: EntityUpsertAdapter<OrderEntity>

  /**
   * Same insert-then-update scheme for order lines, where a line's identity is the pair orderUuid
   * plus itemId; adding the same item to one order twice therefore rewrites one row instead of
   * creating two.
   */
  private val __upsertAdapterOfOrderLineEntity: EntityUpsertAdapter<OrderLineEntity>
  /**
   * Both adapters are built here once; their query text is fixed, and their bind methods run for
   * each entity passed to upsert and upsertLine.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfOrderEntity = EntityUpsertAdapter<OrderEntity>(object : EntityInsertAdapter<OrderEntity>() {
      // Placeholder positions 1 to 15 in bind must follow this column list exactly; adding a
      // column to orders means extending both the query text and bind, in the same order.
      protected override fun createQuery(): String = "INSERT INTO `orders` (`uuid`,`partnerId`,`partnerName`,`partnerDiscount`,`comment`,`createdAt`,`filledAt`,`coordinates`,`state`,`sentAt`,`orderId`,`ordnum`,`serverState`,`error`,`kind`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Non-null fields are bound directly, while filledAt, coordinates, sentAt, orderId, ordnum,
      // serverState and error are tested first and bound as explicit NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: OrderEntity) {
        statement.bindText(1, entity.uuid)
        // partnerId is an Int widened to Long for SQLite; the queries below narrow it back with
        // toInt.
        statement.bindLong(2, entity.partnerId.toLong())
        statement.bindText(3, entity.partnerName)
        statement.bindDouble(4, entity.partnerDiscount)
        statement.bindText(5, entity.comment)
        statement.bindLong(6, entity.createdAt)
        if (entity.filledAt == null) {
          statement.bindNull(7)
        } else {
          // The null test above lets the nullable Long be passed to bindLong as a plain value.
          statement.bindLong(7, entity.filledAt)
        }
        if (entity.coordinates == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, entity.coordinates)
        }
        // state and kind are stored as plain text; the aggregate queries compare them with the
        // literals 'sent' and 'order', so the stored spelling must match exactly.
        statement.bindText(9, entity.state)
        if (entity.sentAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, entity.sentAt)
        }
        if (entity.orderId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, entity.orderId.toLong())
        }
        if (entity.ordnum == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, entity.ordnum)
        }
        if (entity.serverState == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, entity.serverState)
        }
        if (entity.error == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, entity.error)
        }
        statement.bindText(15, entity.kind)
      }
    }, object : EntityDeleteOrUpdateAdapter<OrderEntity>() {
      // Rewrites every column, including uuid itself, of the row whose uuid matches; the sixteenth
      // placeholder repeats the uuid as the key, so the row keeps its key and no other order is
      // touched.
      protected override fun createQuery(): String = "UPDATE `orders` SET `uuid` = ?,`partnerId` = ?,`partnerName` = ?,`partnerDiscount` = ?,`comment` = ?,`createdAt` = ?,`filledAt` = ?,`coordinates` = ?,`state` = ?,`sentAt` = ?,`orderId` = ?,`ordnum` = ?,`serverState` = ?,`error` = ?,`kind` = ? WHERE `uuid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: OrderEntity) {
        // Positions 1 to 15 mirror the INSERT binding; only position 16, the WHERE key, is extra.
        statement.bindText(1, entity.uuid)
        statement.bindLong(2, entity.partnerId.toLong())
        statement.bindText(3, entity.partnerName)
        statement.bindDouble(4, entity.partnerDiscount)
        statement.bindText(5, entity.comment)
        statement.bindLong(6, entity.createdAt)
        if (entity.filledAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, entity.filledAt)
        }
        if (entity.coordinates == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, entity.coordinates)
        }
        statement.bindText(9, entity.state)
        if (entity.sentAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, entity.sentAt)
        }
        if (entity.orderId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, entity.orderId.toLong())
        }
        if (entity.ordnum == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, entity.ordnum)
        }
        if (entity.serverState == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, entity.serverState)
        }
        if (entity.error == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, entity.error)
        }
        statement.bindText(15, entity.kind)
        // Key for the WHERE clause; it takes the entity's own uuid, the same value written to the
        // uuid column at position 1.
        statement.bindText(16, entity.uuid)
      }
    })
    this.__upsertAdapterOfOrderLineEntity = EntityUpsertAdapter<OrderLineEntity>(object : EntityInsertAdapter<OrderLineEntity>() {
      // Twelve columns, all bound without null checks, so every field of an OrderLineEntity,
      // including barcode and comment, is written as a real value.
      protected override fun createQuery(): String = "INSERT INTO `order_lines` (`orderUuid`,`itemId`,`name`,`barcode`,`vat`,`basePrice`,`discount`,`price`,`quant`,`comment`,`addedAt`,`maxQuant`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OrderLineEntity) {
        statement.bindText(1, entity.orderUuid)
        statement.bindLong(2, entity.itemId.toLong())
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.barcode)
        // vat is stored as an integer, and quant, the prices, discount and maxQuant are stored as
        // doubles, so fractional quantities such as 0.5 are kept.
        statement.bindLong(5, entity.vat.toLong())
        statement.bindDouble(6, entity.basePrice)
        statement.bindDouble(7, entity.discount)
        statement.bindDouble(8, entity.price)
        statement.bindDouble(9, entity.quant)
        statement.bindText(10, entity.comment)
        statement.bindLong(11, entity.addedAt)
        statement.bindDouble(12, entity.maxQuant)
      }
    }, object : EntityDeleteOrUpdateAdapter<OrderLineEntity>() {
      // A line is found by the pair orderUuid and itemId, which are bound again at positions 13
      // and 14 after the twelve SET values.
      protected override fun createQuery(): String = "UPDATE `order_lines` SET `orderUuid` = ?,`itemId` = ?,`name` = ?,`barcode` = ?,`vat` = ?,`basePrice` = ?,`discount` = ?,`price` = ?,`quant` = ?,`comment` = ?,`addedAt` = ?,`maxQuant` = ? WHERE `orderUuid` = ? AND `itemId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: OrderLineEntity) {
        statement.bindText(1, entity.orderUuid)
        statement.bindLong(2, entity.itemId.toLong())
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.barcode)
        statement.bindLong(5, entity.vat.toLong())
        statement.bindDouble(6, entity.basePrice)
        statement.bindDouble(7, entity.discount)
        statement.bindDouble(8, entity.price)
        statement.bindDouble(9, entity.quant)
        statement.bindText(10, entity.comment)
        statement.bindLong(11, entity.addedAt)
        statement.bindDouble(12, entity.maxQuant)
        // The WHERE key pair takes the entity's own values, which are also written to the SET
        // columns, so an update keeps the line under the same order and item.
        statement.bindText(13, entity.orderUuid)
        statement.bindLong(14, entity.itemId.toLong())
      }
    })
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun deleteOrder(uuid: String) {
    // Every statement the default body issues shares this one transaction, so either all of its
    // changes are committed or, if any step throws, none are.
    return performInTransactionSuspending(__db) {
      super@OrderDao_Impl.deleteOrder(uuid)
    }
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun purgeSent(before: Long) {
    // Wrapping the default body means that a failure partway through rolls back every change it
    // has already made.
    return performInTransactionSuspending(__db) {
      super@OrderDao_Impl.purgeSent(before)
    }
  }

  public override suspend fun upsert(order: OrderEntity) {
    // The flags request a writable connection inside a transaction, so the insert attempt and any
    // fallback update act as one unit.
    return performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfOrderEntity.upsert(_connection, order)
    }
  }

  public override suspend fun upsertLine(line: OrderLineEntity) {
    // Same writable, transactional path as upsert; Flows that list order_lines, such as lines,
    // quantities, summaries and the credit queries, query again after it.
    return performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfOrderLineEntity.upsert(_connection, line)
    }
  }

  /**
   * Emits the order with this uuid, or null when no row matches; the Flow stays open and queries
   * again after any change to the orders table, not only to this row.
   */
  public override fun order(uuid: String): Flow<OrderEntity?> {
    val _sql: String = "SELECT * FROM orders WHERE uuid = ?"
    // The false argument keeps the query outside a transaction; the table array is what ties this
    // Flow to change tracking, so a query that reads a further table must list it here too.
    return createFlow(__db, false, arrayOf("orders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        // Columns are looked up by name because the query uses SELECT *, so column order in the
        // table does not matter, but a missing column throws instead of reading a wrong value.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfPartnerId: Int = getColumnIndexOrThrow(_stmt, "partnerId")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfPartnerDiscount: Int = getColumnIndexOrThrow(_stmt, "partnerDiscount")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFilledAt: Int = getColumnIndexOrThrow(_stmt, "filledAt")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfOrdnum: Int = getColumnIndexOrThrow(_stmt, "ordnum")
        val _columnIndexOfServerState: Int = getColumnIndexOrThrow(_stmt, "serverState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: OrderEntity?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpPartnerId: Int
          // Stored as a 64-bit integer and narrowed with toInt, which keeps only the low 32 bits.
          _tmpPartnerId = _stmt.getLong(_columnIndexOfPartnerId).toInt()
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          val _tmpPartnerDiscount: Double
          _tmpPartnerDiscount = _stmt.getDouble(_columnIndexOfPartnerDiscount)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFilledAt: Long?
          if (_stmt.isNull(_columnIndexOfFilledAt)) {
            _tmpFilledAt = null
          } else {
            _tmpFilledAt = _stmt.getLong(_columnIndexOfFilledAt)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpOrderId: Int?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId).toInt()
          }
          val _tmpOrdnum: String?
          if (_stmt.isNull(_columnIndexOfOrdnum)) {
            _tmpOrdnum = null
          } else {
            _tmpOrdnum = _stmt.getText(_columnIndexOfOrdnum)
          }
          val _tmpServerState: String?
          if (_stmt.isNull(_columnIndexOfServerState)) {
            _tmpServerState = null
          } else {
            _tmpServerState = _stmt.getText(_columnIndexOfServerState)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // Arguments follow the OrderEntity constructor order, which here matches the order of
          // the table's columns.
          _result = OrderEntity(_tmpUuid,_tmpPartnerId,_tmpPartnerName,_tmpPartnerDiscount,_tmpComment,_tmpCreatedAt,_tmpFilledAt,_tmpCoordinates,_tmpState,_tmpSentAt,_tmpOrderId,_tmpOrdnum,_tmpServerState,_tmpError,_tmpKind)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of order, with the same mapping: it runs once and returns the current row
   * or null, and it does not follow later changes.
   */
  public override suspend fun orderNow(uuid: String): OrderEntity? {
    val _sql: String = "SELECT * FROM orders WHERE uuid = ?"
    // The flags select a read-only connection and no transaction, which is enough for a single
    // SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfPartnerId: Int = getColumnIndexOrThrow(_stmt, "partnerId")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfPartnerDiscount: Int = getColumnIndexOrThrow(_stmt, "partnerDiscount")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFilledAt: Int = getColumnIndexOrThrow(_stmt, "filledAt")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfOrdnum: Int = getColumnIndexOrThrow(_stmt, "ordnum")
        val _columnIndexOfServerState: Int = getColumnIndexOrThrow(_stmt, "serverState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: OrderEntity?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpPartnerId: Int
          _tmpPartnerId = _stmt.getLong(_columnIndexOfPartnerId).toInt()
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          val _tmpPartnerDiscount: Double
          _tmpPartnerDiscount = _stmt.getDouble(_columnIndexOfPartnerDiscount)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFilledAt: Long?
          if (_stmt.isNull(_columnIndexOfFilledAt)) {
            _tmpFilledAt = null
          } else {
            _tmpFilledAt = _stmt.getLong(_columnIndexOfFilledAt)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpOrderId: Int?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId).toInt()
          }
          val _tmpOrdnum: String?
          if (_stmt.isNull(_columnIndexOfOrdnum)) {
            _tmpOrdnum = null
          } else {
            _tmpOrdnum = _stmt.getText(_columnIndexOfOrdnum)
          }
          val _tmpServerState: String?
          if (_stmt.isNull(_columnIndexOfServerState)) {
            _tmpServerState = null
          } else {
            _tmpServerState = _stmt.getText(_columnIndexOfServerState)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          _result = OrderEntity(_tmpUuid,_tmpPartnerId,_tmpPartnerName,_tmpPartnerDiscount,_tmpComment,_tmpCreatedAt,_tmpFilledAt,_tmpCoordinates,_tmpState,_tmpSentAt,_tmpOrderId,_tmpOrdnum,_tmpServerState,_tmpError,_tmpKind)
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
   * Emits all lines of one order, oldest addedAt first, as a new list after each change to
   * order_lines; an order with no lines gives an empty list, never null.
   */
  public override fun lines(uuid: String): Flow<List<OrderLineEntity>> {
    val _sql: String = "SELECT * FROM order_lines WHERE orderUuid = ? ORDER BY addedAt"
    return createFlow(__db, false, arrayOf("order_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfOrderUuid: Int = getColumnIndexOrThrow(_stmt, "orderUuid")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfVat: Int = getColumnIndexOrThrow(_stmt, "vat")
        val _columnIndexOfBasePrice: Int = getColumnIndexOrThrow(_stmt, "basePrice")
        val _columnIndexOfDiscount: Int = getColumnIndexOrThrow(_stmt, "discount")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfQuant: Int = getColumnIndexOrThrow(_stmt, "quant")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfMaxQuant: Int = getColumnIndexOrThrow(_stmt, "maxQuant")
        val _result: MutableList<OrderLineEntity> = mutableListOf()
        // step advances one row per call and returns false after the last one, so the list ends up
        // holding every matching row in query order.
        while (_stmt.step()) {
          val _item: OrderLineEntity
          val _tmpOrderUuid: String
          _tmpOrderUuid = _stmt.getText(_columnIndexOfOrderUuid)
          val _tmpItemId: Int
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpVat: Int
          _tmpVat = _stmt.getLong(_columnIndexOfVat).toInt()
          val _tmpBasePrice: Double
          _tmpBasePrice = _stmt.getDouble(_columnIndexOfBasePrice)
          val _tmpDiscount: Double
          _tmpDiscount = _stmt.getDouble(_columnIndexOfDiscount)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpQuant: Double
          _tmpQuant = _stmt.getDouble(_columnIndexOfQuant)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpMaxQuant: Double
          _tmpMaxQuant = _stmt.getDouble(_columnIndexOfMaxQuant)
          _item = OrderLineEntity(_tmpOrderUuid,_tmpItemId,_tmpName,_tmpBarcode,_tmpVat,_tmpBasePrice,_tmpDiscount,_tmpPrice,_tmpQuant,_tmpComment,_tmpAddedAt,_tmpMaxQuant)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as lines, read once on a read-only connection; callers get a snapshot
   * that does not follow later changes.
   */
  public override suspend fun linesNow(uuid: String): List<OrderLineEntity> {
    val _sql: String = "SELECT * FROM order_lines WHERE orderUuid = ? ORDER BY addedAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfOrderUuid: Int = getColumnIndexOrThrow(_stmt, "orderUuid")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfVat: Int = getColumnIndexOrThrow(_stmt, "vat")
        val _columnIndexOfBasePrice: Int = getColumnIndexOrThrow(_stmt, "basePrice")
        val _columnIndexOfDiscount: Int = getColumnIndexOrThrow(_stmt, "discount")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfQuant: Int = getColumnIndexOrThrow(_stmt, "quant")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfMaxQuant: Int = getColumnIndexOrThrow(_stmt, "maxQuant")
        val _result: MutableList<OrderLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderLineEntity
          val _tmpOrderUuid: String
          _tmpOrderUuid = _stmt.getText(_columnIndexOfOrderUuid)
          val _tmpItemId: Int
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpVat: Int
          _tmpVat = _stmt.getLong(_columnIndexOfVat).toInt()
          val _tmpBasePrice: Double
          _tmpBasePrice = _stmt.getDouble(_columnIndexOfBasePrice)
          val _tmpDiscount: Double
          _tmpDiscount = _stmt.getDouble(_columnIndexOfDiscount)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpQuant: Double
          _tmpQuant = _stmt.getDouble(_columnIndexOfQuant)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpMaxQuant: Double
          _tmpMaxQuant = _stmt.getDouble(_columnIndexOfMaxQuant)
          _item = OrderLineEntity(_tmpOrderUuid,_tmpItemId,_tmpName,_tmpBarcode,_tmpVat,_tmpBasePrice,_tmpDiscount,_tmpPrice,_tmpQuant,_tmpComment,_tmpAddedAt,_tmpMaxQuant)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one line by the same key pair that the line upsert uses, and returns null when the
   * item is not in the order.
   */
  public override suspend fun line(uuid: String, itemId: Int): OrderLineEntity? {
    val _sql: String = "SELECT * FROM order_lines WHERE orderUuid = ? AND itemId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        // Placeholders are bound by position: 1 is the order uuid and 2 is the item id.
        _argIndex = 2
        _stmt.bindLong(_argIndex, itemId.toLong())
        val _columnIndexOfOrderUuid: Int = getColumnIndexOrThrow(_stmt, "orderUuid")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfVat: Int = getColumnIndexOrThrow(_stmt, "vat")
        val _columnIndexOfBasePrice: Int = getColumnIndexOrThrow(_stmt, "basePrice")
        val _columnIndexOfDiscount: Int = getColumnIndexOrThrow(_stmt, "discount")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfQuant: Int = getColumnIndexOrThrow(_stmt, "quant")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfMaxQuant: Int = getColumnIndexOrThrow(_stmt, "maxQuant")
        val _result: OrderLineEntity?
        if (_stmt.step()) {
          val _tmpOrderUuid: String
          _tmpOrderUuid = _stmt.getText(_columnIndexOfOrderUuid)
          val _tmpItemId: Int
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpVat: Int
          _tmpVat = _stmt.getLong(_columnIndexOfVat).toInt()
          val _tmpBasePrice: Double
          _tmpBasePrice = _stmt.getDouble(_columnIndexOfBasePrice)
          val _tmpDiscount: Double
          _tmpDiscount = _stmt.getDouble(_columnIndexOfDiscount)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpQuant: Double
          _tmpQuant = _stmt.getDouble(_columnIndexOfQuant)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpMaxQuant: Double
          _tmpMaxQuant = _stmt.getDouble(_columnIndexOfMaxQuant)
          _result = OrderLineEntity(_tmpOrderUuid,_tmpItemId,_tmpName,_tmpBarcode,_tmpVat,_tmpBasePrice,_tmpDiscount,_tmpPrice,_tmpQuant,_tmpComment,_tmpAddedAt,_tmpMaxQuant)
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
   * Emits only itemId and quant for each line of an order; these are read by position 0 and 1, so
   * the SELECT list must keep itemId before quant.
   */
  public override fun quantities(uuid: String): Flow<List<ItemQuant>> {
    val _sql: String = "SELECT itemId, quant FROM order_lines WHERE orderUuid = ?"
    return createFlow(__db, false, arrayOf("order_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _result: MutableList<ItemQuant> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemQuant
          val _tmpItemId: Int
          _tmpItemId = _stmt.getLong(0).toInt()
          val _tmpQuant: Double
          _tmpQuant = _stmt.getDouble(1)
          _item = ItemQuant(_tmpItemId,_tmpQuant)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every order with its line count and money total, newest createdAt first, and emits again
   * after changes to either orders or order_lines.
   */
  public override fun summaries(): Flow<List<OrderSummary>> {
    val _sql: String = """
        |
        |        SELECT o.uuid, o.partnerName, o.createdAt, o.state, o.ordnum, o.serverState, o.error, o.kind, o.partnerId,
        |               COUNT(l.itemId) AS lines, IFNULL(SUM(l.quant * l.price), 0) AS total
        |        FROM orders o LEFT JOIN order_lines l ON l.orderUuid = o.uuid
        |        GROUP BY o.uuid
        |        ORDER BY o.createdAt DESC
        |        
        """.trimMargin()
    // Both tables are listed because the count and the total change with the lines even when the
    // order row itself does not.
    return createFlow(__db, false, arrayOf("orders", "order_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<OrderSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderSummary
          val _tmpUuid: String
          // Columns are read by their SELECT position: 0 to 6 are uuid through error, 7 is kind, 8
          // partnerId, 9 lines and 10 total.
          _tmpUuid = _stmt.getText(0)
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(2)
          val _tmpState: String
          _tmpState = _stmt.getText(3)
          val _tmpOrdnum: String?
          if (_stmt.isNull(4)) {
            _tmpOrdnum = null
          } else {
            _tmpOrdnum = _stmt.getText(4)
          }
          val _tmpServerState: String?
          if (_stmt.isNull(5)) {
            _tmpServerState = null
          } else {
            _tmpServerState = _stmt.getText(5)
          }
          val _tmpError: String?
          if (_stmt.isNull(6)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(6)
          }
          val _tmpPartnerId: Int
          // partnerId and the aggregates are read before kind, but each index points to its own
          // SELECT position, so the order of the reads does not matter.
          _tmpPartnerId = _stmt.getLong(8).toInt()
          val _tmpLines: Int
          _tmpLines = _stmt.getLong(9).toInt()
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(10)
          val _tmpKind: String
          _tmpKind = _stmt.getText(7)
          // OrderSummary takes lines and total before kind and partnerId, which is not the SELECT
          // order; the local names carry each value to the right slot.
          _item = OrderSummary(_tmpUuid,_tmpPartnerName,_tmpCreatedAt,_tmpState,_tmpOrdnum,_tmpServerState,_tmpError,_tmpLines,_tmpTotal,_tmpKind,_tmpPartnerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the credit limit and the amount owed for one partner, or null when the query returns no
   * partners row for that id.
   */
  public override fun credit(partnerId: Int): Flow<PartnerCredit?> {
    // owed adds the partner's debt (0 when NULL), waiting, and the value of the lines in that
    // partner's orders that are not 'sent' and have kind 'order'. Example: debt NULL, waiting 100
    // and one such line of 2 at 50 give owed 200.
    val _sql: String = """
        |
        |        SELECT p.maxCredit AS maxCredit,
        |               IFNULL(p.debt, 0) + p.waiting + IFNULL((SELECT SUM(l.quant * l.price) FROM order_lines l
        |                   JOIN orders o ON o.uuid = l.orderUuid WHERE o.partnerId = p.id AND o.state != 'sent' AND o.kind = 'order'), 0) AS owed
        |        FROM partners p WHERE p.id = ?
        |        
        """.trimMargin()
    // Listing partners as well makes the Flow react to changes in debt, waiting or maxCredit, not
    // only to edits of orders and lines.
    return createFlow(__db, false, arrayOf("order_lines", "orders", "partners")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, partnerId.toLong())
        val _result: PartnerCredit?
        if (_stmt.step()) {
          val _tmpMaxCredit: Double
          // Read by position: 0 is maxCredit and 1 is owed.
          _tmpMaxCredit = _stmt.getDouble(0)
          val _tmpOwed: Double
          _tmpOwed = _stmt.getDouble(1)
          _result = PartnerCredit(_tmpMaxCredit,_tmpOwed)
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
   * Finds every unsent order of kind 'order' whose partner's total owed, computed as in credit,
   * exceeds a positive maxCredit, and emits each such order with that limit.
   */
  public override fun overCredit(): Flow<List<OverCredit>> {
    // owed is summed over all of the partner's unsent orders through the o2 alias, so exceeding
    // the limit flags each of them, not only the one that crossed it. The 0.005 margin means owed
    // 1000.004 against a limit of 1000 is not reported, while 1000.01 is. A maxCredit of 0 or less
    // excludes the partner entirely.
    val _sql: String = """
        |
        |        SELECT o.uuid AS uuid, p.maxCredit AS maxCredit FROM orders o JOIN partners p ON p.id = o.partnerId
        |        WHERE o.state != 'sent' AND o.kind = 'order' AND p.maxCredit > 0
        |          AND IFNULL(p.debt, 0) + p.waiting + IFNULL((SELECT SUM(l.quant * l.price) FROM order_lines l
        |                  JOIN orders o2 ON o2.uuid = l.orderUuid WHERE o2.partnerId = o.partnerId AND o2.state != 'sent' AND o2.kind = 'order'), 0)
        |              > p.maxCredit + 0.005
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("orders", "partners", "order_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<OverCredit> = mutableListOf()
        while (_stmt.step()) {
          val _item: OverCredit
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(0)
          val _tmpMaxCredit: Double
          _tmpMaxCredit = _stmt.getDouble(1)
          _item = OverCredit(_tmpUuid,_tmpMaxCredit)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of overCredit with the same condition, returning only the order uuids as a
   * snapshot.
   */
  public override suspend fun overCreditNow(): List<String> {
    val _sql: String = """
        |
        |        SELECT o.uuid FROM orders o JOIN partners p ON p.id = o.partnerId
        |        WHERE o.state != 'sent' AND o.kind = 'order' AND p.maxCredit > 0
        |          AND IFNULL(p.debt, 0) + p.waiting + IFNULL((SELECT SUM(l.quant * l.price) FROM order_lines l
        |                  JOIN orders o2 ON o2.uuid = l.orderUuid WHERE o2.partnerId = o.partnerId AND o2.state != 'sent' AND o2.kind = 'order'), 0)
        |              > p.maxCredit + 0.005
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the distinct grp values of the items in one order; the inner join drops lines whose
   * itemId has no items row, and DISTINCT collapses several items of one group into one entry.
   */
  public override fun groupsOf(uuid: String): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT i.grp FROM order_lines l JOIN items i ON i.id = l.itemId WHERE l.orderUuid = ?"
    // items is listed so that a change to an item's group emits again even when the order is
    // untouched.
    return createFlow(__db, false, arrayOf("order_lines", "items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as groupsOf, read once on a read-only connection and returned as a snapshot.
   */
  public override suspend fun groupsNow(uuid: String): List<String> {
    val _sql: String = "SELECT DISTINCT i.grp FROM order_lines l JOIN items i ON i.id = l.itemId WHERE l.orderUuid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one uuid and grp pair for each distinct group present in each unsent order of kind
   * 'order'; an order whose items span three groups yields three pairs.
   */
  public override fun unsentGroups(): Flow<List<OrderGroup>> {
    val _sql: String = """
        |
        |        SELECT DISTINCT l.orderUuid AS uuid, i.grp AS grp FROM order_lines l
        |        JOIN items i ON i.id = l.itemId JOIN orders o ON o.uuid = l.orderUuid
        |        WHERE o.state != 'sent' AND o.kind = 'order'
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("order_lines", "items", "orders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<OrderGroup> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderGroup
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(0)
          val _tmpGrp: String
          _tmpGrp = _stmt.getText(1)
          _item = OrderGroup(_tmpUuid,_tmpGrp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Totals the quantity of each item across all unsent orders of kind 'order'. Example: item 7
   * with quant 2 in one such order and 3 in another gives one ItemQuant(7, 5.0).
   */
  public override fun unsent(): Flow<List<ItemQuant>> {
    val _sql: String = "SELECT l.itemId, SUM(l.quant) AS quant FROM order_lines l JOIN orders o ON o.uuid = l.orderUuid WHERE o.state != 'sent' AND o.kind = 'order' GROUP BY l.itemId"
    return createFlow(__db, false, arrayOf("order_lines", "orders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ItemQuant> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemQuant
          val _tmpItemId: Int
          _tmpItemId = _stmt.getLong(0).toInt()
          val _tmpQuant: Double
          _tmpQuant = _stmt.getDouble(1)
          _item = ItemQuant(_tmpItemId,_tmpQuant)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same columns, aggregates and newest-first order as summaries, limited to orders whose
   * partnerId matches; an id with no orders gives an empty list.
   */
  public override fun ofPartner(partnerId: Int): Flow<List<OrderSummary>> {
    val _sql: String = """
        |
        |        SELECT o.uuid, o.partnerName, o.createdAt, o.state, o.ordnum, o.serverState, o.error, o.kind, o.partnerId,
        |               COUNT(l.itemId) AS lines, IFNULL(SUM(l.quant * l.price), 0) AS total
        |        FROM orders o LEFT JOIN order_lines l ON l.orderUuid = o.uuid
        |        WHERE o.partnerId = ?
        |        GROUP BY o.uuid
        |        ORDER BY o.createdAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("orders", "order_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // partnerId is the only placeholder; the rest of the row mapping is identical to
        // summaries.
        _stmt.bindLong(_argIndex, partnerId.toLong())
        val _result: MutableList<OrderSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderSummary
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(0)
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(2)
          val _tmpState: String
          _tmpState = _stmt.getText(3)
          val _tmpOrdnum: String?
          if (_stmt.isNull(4)) {
            _tmpOrdnum = null
          } else {
            _tmpOrdnum = _stmt.getText(4)
          }
          val _tmpServerState: String?
          if (_stmt.isNull(5)) {
            _tmpServerState = null
          } else {
            _tmpServerState = _stmt.getText(5)
          }
          val _tmpError: String?
          if (_stmt.isNull(6)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(6)
          }
          val _tmpPartnerId: Int
          _tmpPartnerId = _stmt.getLong(8).toInt()
          val _tmpLines: Int
          _tmpLines = _stmt.getLong(9).toInt()
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(10)
          val _tmpKind: String
          _tmpKind = _stmt.getText(7)
          _item = OrderSummary(_tmpUuid,_tmpPartnerName,_tmpCreatedAt,_tmpState,_tmpOrdnum,_tmpServerState,_tmpError,_tmpLines,_tmpTotal,_tmpKind,_tmpPartnerId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the orders whose state exactly equals the given text, oldest createdAt first, as a
   * snapshot read on a read-only connection.
   */
  public override suspend fun withState(state: String): List<OrderEntity> {
    val _sql: String = "SELECT * FROM orders WHERE state = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfPartnerId: Int = getColumnIndexOrThrow(_stmt, "partnerId")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfPartnerDiscount: Int = getColumnIndexOrThrow(_stmt, "partnerDiscount")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFilledAt: Int = getColumnIndexOrThrow(_stmt, "filledAt")
        val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfOrdnum: Int = getColumnIndexOrThrow(_stmt, "ordnum")
        val _columnIndexOfServerState: Int = getColumnIndexOrThrow(_stmt, "serverState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<OrderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderEntity
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpPartnerId: Int
          _tmpPartnerId = _stmt.getLong(_columnIndexOfPartnerId).toInt()
          val _tmpPartnerName: String
          _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          val _tmpPartnerDiscount: Double
          _tmpPartnerDiscount = _stmt.getDouble(_columnIndexOfPartnerDiscount)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFilledAt: Long?
          if (_stmt.isNull(_columnIndexOfFilledAt)) {
            _tmpFilledAt = null
          } else {
            _tmpFilledAt = _stmt.getLong(_columnIndexOfFilledAt)
          }
          val _tmpCoordinates: String?
          if (_stmt.isNull(_columnIndexOfCoordinates)) {
            _tmpCoordinates = null
          } else {
            _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpOrderId: Int?
          if (_stmt.isNull(_columnIndexOfOrderId)) {
            _tmpOrderId = null
          } else {
            _tmpOrderId = _stmt.getLong(_columnIndexOfOrderId).toInt()
          }
          val _tmpOrdnum: String?
          if (_stmt.isNull(_columnIndexOfOrdnum)) {
            _tmpOrdnum = null
          } else {
            _tmpOrdnum = _stmt.getText(_columnIndexOfOrdnum)
          }
          val _tmpServerState: String?
          if (_stmt.isNull(_columnIndexOfServerState)) {
            _tmpServerState = null
          } else {
            _tmpServerState = _stmt.getText(_columnIndexOfServerState)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          _item = OrderEntity(_tmpUuid,_tmpPartnerId,_tmpPartnerName,_tmpPartnerDiscount,_tmpComment,_tmpCreatedAt,_tmpFilledAt,_tmpCoordinates,_tmpState,_tmpSentAt,_tmpOrderId,_tmpOrdnum,_tmpServerState,_tmpError,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the uuids of orders already in state 'sent' whose serverState is still NULL or
   * 'waiting'.
   */
  public override suspend fun pendingStatus(): List<String> {
    // IS NULL is needed because the test serverState = 'waiting' is not true for a NULL
    // serverState, so without it orders without any server state would be skipped.
    val _sql: String = "SELECT uuid FROM orders WHERE state = 'sent' AND (serverState IS NULL OR serverState = 'waiting')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one line by its key pair; a single step runs the DELETE, and nothing is raised when no
   * row matches.
   */
  public override suspend fun deleteLine(uuid: String, itemId: Int) {
    val _sql: String = "DELETE FROM order_lines WHERE orderUuid = ? AND itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, itemId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every line of one order, leaving the orders row in place.
   */
  public override suspend fun deleteLines(uuid: String) {
    val _sql: String = "DELETE FROM order_lines WHERE orderUuid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes from orders only; this statement itself touches no rows in order_lines.
   */
  public override suspend fun deleteOrderRow(uuid: String) {
    val _sql: String = "DELETE FROM orders WHERE uuid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the lines of orders that are 'sent' with sentAt before the cutoff. Those orders are
   * found through a subquery on orders, so when both purges run, this one must come before
   * purgeOrders; once the order rows are gone their lines no longer match. Orders whose sentAt is
   * NULL never pass the < test.
   */
  public override suspend fun purgeLines(before: Long) {
    val _sql: String = "DELETE FROM order_lines WHERE orderUuid IN (SELECT uuid FROM orders WHERE state = 'sent' AND sentAt < ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes sent orders whose sentAt is strictly before the cutoff; an order sent exactly at
   * before is kept.
   */
  public override suspend fun purgeOrders(before: Long) {
    val _sql: String = "DELETE FROM orders WHERE state = 'sent' AND sentAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters, since every column maps to a String, Int, Long or Double that is
   * bound and read directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
