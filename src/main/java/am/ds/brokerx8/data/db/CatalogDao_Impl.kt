/*
 * Implements CatalogDao over a RoomDatabase, turning SQL on the items, stock, photos and partners
 * tables into ItemDetail, ItemEntity, PartnerEntity, CatalogItem, string lists and counts.
 * Observable methods wrap their query in createFlow, which re-runs the block and emits a new value
 * whenever one of the listed tables changes. The Now variants run once through performSuspending
 * as read-only work outside a transaction. Each block prepares one statement, binds any arguments
 * from index 1, steps the rows, maps the columns and closes the statement in finally. The two
 * raw-query methods take caller-built SQL and find columns by name, and partners hands each row to
 * a private converter.
 */
package am.ds.brokerx8.data.db

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds only the database handle. Every query prepares its statement on the connection Room passes
 * into the block, so no statement or row state is kept between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CatalogDao_Impl(
  private val __db: RoomDatabase,
) : CatalogDao {
  /**
   * Emits the detail of one item joined with its stock and photo rows, or null when no item has
   * the id. Room tracks changes per table, so a change to any row of items, stock or photos makes
   * it emit again, even when the row belongs to another item.
   */
  public override fun item(id: Int): Flow<ItemDetail?> {
    // Both joins are LEFT JOINs, so an item with no stock or photos row still gives one row, with
    // quant, reserved and photo set to NULL. The photo column is the photos version under the
    // alias photo.
    val _sql: String =
        "\n        SELECT i.id, i.name, i.barcode, i.groupCode, i.grp, i.subgroup, i.price, i.priceRet, i.vat, i.unit, i.adgCode,\n" +
        "               s.quant, s.reserved, p.version AS photo\n" +
        "        FROM items i\n" +
        "        LEFT JOIN stock s ON s.itemId = i.id\n" +
        "        LEFT JOIN photos p ON p.itemId = i.id\n" +
        "        WHERE i.id = ?\n" +
        "        "
    // false runs the block outside a transaction, and the array names the tables whose changes
    // re-run it.
    return createFlow(__db, false, arrayOf("items", "stock", "photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding or mapping throws, so each run of
      // the flow releases the statement it prepared.
      try {
        var _argIndex: Int = 1
        // The single ? in the WHERE clause is parameter 1. id is widened to Long because SQLite
        // binds integers as 64-bit values.
        _stmt.bindLong(_argIndex, id.toLong())
        // These indexes follow the positions in the SELECT list, from 0 for i.id to 13 for photo.
        // Adding, removing or reordering a selected column means renumbering them to match.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfBarcode: Int = 2
        val _columnIndexOfGroupCode: Int = 3
        val _columnIndexOfGrp: Int = 4
        val _columnIndexOfSubgroup: Int = 5
        val _columnIndexOfPrice: Int = 6
        val _columnIndexOfPriceRet: Int = 7
        val _columnIndexOfVat: Int = 8
        val _columnIndexOfUnit: Int = 9
        val _columnIndexOfAdgCode: Int = 10
        val _columnIndexOfQuant: Int = 11
        val _columnIndexOfReserved: Int = 12
        val _columnIndexOfPhoto: Int = 13
        // Only the first row is stepped to. If an item had two stock or photos rows, the join
        // would return two rows and the second would be ignored.
        val _result: ItemDetail?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpGroupCode: String
          _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
          val _tmpGrp: String
          _tmpGrp = _stmt.getText(_columnIndexOfGrp)
          val _tmpSubgroup: String
          _tmpSubgroup = _stmt.getText(_columnIndexOfSubgroup)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpPriceRet: Double
          _tmpPriceRet = _stmt.getDouble(_columnIndexOfPriceRet)
          val _tmpVat: Int
          _tmpVat = _stmt.getLong(_columnIndexOfVat).toInt()
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpAdgCode: String
          _tmpAdgCode = _stmt.getText(_columnIndexOfAdgCode)
          // The three joined columns are checked for NULL before they are read because the LEFT
          // JOIN leaves them NULL when the item has no matching row. The item columns above are
          // read directly into non-null values.
          val _tmpQuant: Double?
          if (_stmt.isNull(_columnIndexOfQuant)) {
            _tmpQuant = null
          } else {
            _tmpQuant = _stmt.getDouble(_columnIndexOfQuant)
          }
          val _tmpReserved: Double?
          if (_stmt.isNull(_columnIndexOfReserved)) {
            _tmpReserved = null
          } else {
            _tmpReserved = _stmt.getDouble(_columnIndexOfReserved)
          }
          val _tmpPhoto: String?
          if (_stmt.isNull(_columnIndexOfPhoto)) {
            _tmpPhoto = null
          } else {
            _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
          }
          // Arguments are passed by position, so their order must follow the order of ItemDetail's
          // constructor parameters.
          _result = ItemDetail(_tmpId,_tmpName,_tmpBarcode,_tmpGroupCode,_tmpGrp,_tmpSubgroup,_tmpPrice,_tmpPriceRet,_tmpVat,_tmpUnit,_tmpAdgCode,_tmpQuant,_tmpReserved,_tmpPhoto)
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
   * Emits each distinct grp value in ascending order, or an empty list when items has no rows, and
   * queries again after any change to items.
   */
  public override fun groups(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT grp FROM items ORDER BY grp"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String>
        _result = mutableListOf<String>()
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
   * Emits the distinct subgroups under one grp. A grp that matches no item gives an empty list,
   * not null.
   */
  public override fun subgroups(grp: String): Flow<List<String>> {
    val _sql: String =
        "SELECT DISTINCT subgroup FROM items WHERE grp = ? ORDER BY subgroup"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // grp is bound as text to the single parameter, so its value is never spliced into the SQL
        // text.
        _stmt.bindText(_argIndex, grp)
        val _result: MutableList<String>
        _result = mutableListOf<String>()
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
   * Emits the number of item rows and emits again whenever items changes.
   */
  public override fun itemCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM items"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even on an empty table, so an empty table reads 0 from that row
        // and the else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the same count once instead of observing it. true marks the work as read-only and false
   * keeps it outside a transaction.
   */
  public override suspend fun itemCountNow(): Int = performSuspending(__db, true, false) { _connection
      ->
    val _sql: String = "SELECT COUNT(*) FROM items"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Loads the full items row for one id once, or null when it is absent. Unlike item, it reads no
   * stock or photo data and includes the search and block columns.
   */
  public override suspend fun itemNow(id: Int): ItemEntity? = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM items WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
      // The "groupCode" column feeds groupCode, and "grp" is a separate column.
      val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "groupCode")
      val _columnIndexOfGrp: Int = getColumnIndexOrThrow(_stmt, "grp")
      val _columnIndexOfSubgroup: Int = getColumnIndexOrThrow(_stmt, "subgroup")
      val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
      val _columnIndexOfPriceRet: Int = getColumnIndexOrThrow(_stmt, "priceRet")
      val _columnIndexOfVat: Int = getColumnIndexOrThrow(_stmt, "vat")
      val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
      val _columnIndexOfSearch: Int = getColumnIndexOrThrow(_stmt, "search")
      // The "block" column holds the sync block number and is read as an integer.
      val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
      val _columnIndexOfAdgCode: Int = getColumnIndexOrThrow(_stmt, "adgCode")
      // Only the first matching row is stepped to, and null is returned when the query gives no
      // row.
      val _result: ItemEntity?
      if (_stmt.step()) {
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpBarcode: String
        _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
        val _tmpGroupCode: String
        _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
        val _tmpGrp: String
        _tmpGrp = _stmt.getText(_columnIndexOfGrp)
        val _tmpSubgroup: String
        _tmpSubgroup = _stmt.getText(_columnIndexOfSubgroup)
        val _tmpPrice: Double
        _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
        val _tmpPriceRet: Double
        _tmpPriceRet = _stmt.getDouble(_columnIndexOfPriceRet)
        val _tmpVat: Int
        _tmpVat = _stmt.getLong(_columnIndexOfVat).toInt()
        val _tmpUnit: String
        _tmpUnit = _stmt.getText(_columnIndexOfUnit)
        val _tmpSearch: String
        _tmpSearch = _stmt.getText(_columnIndexOfSearch)
        val _tmpBlock: Int
        _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
        val _tmpAdgCode: String
        _tmpAdgCode = _stmt.getText(_columnIndexOfAdgCode)
        _result = ItemEntity(_tmpId,_tmpName,_tmpBarcode,_tmpGroupCode,_tmpGrp,_tmpSubgroup,_tmpPrice,_tmpPriceRet,_tmpVat,_tmpUnit,_tmpSearch,_tmpBlock,_tmpAdgCode)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Observes one partner by id. It emits null while no such row exists and a new value after any
   * change to the partners table.
   */
  public override fun partner(id: Int): Flow<PartnerEntity?> {
    val _sql: String = "SELECT * FROM partners WHERE id = ?"
    return createFlow(__db, false, arrayOf("partners")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Indexes are found by name because SELECT * returns the columns in the table's own order.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVatCode: Int = getColumnIndexOrThrow(_stmt, "vatCode")
        val _columnIndexOfDiscount: Int = getColumnIndexOrThrow(_stmt, "discount")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfDebt: Int = getColumnIndexOrThrow(_stmt, "debt")
        val _columnIndexOfSearch: Int = getColumnIndexOrThrow(_stmt, "search")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _columnIndexOfMaxCredit: Int = getColumnIndexOrThrow(_stmt, "maxCredit")
        val _columnIndexOfWaiting: Int = getColumnIndexOrThrow(_stmt, "waiting")
        val _columnIndexOfTerms: Int = getColumnIndexOrThrow(_stmt, "terms")
        val _columnIndexOfOverdue: Int = getColumnIndexOrThrow(_stmt, "overdue")
        val _result: PartnerEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // vatCode, address, phone and debt are the nullable fields of PartnerEntity and are
          // checked for NULL. The other columns are read straight into non-null values.
          val _tmpVatCode: String?
          if (_stmt.isNull(_columnIndexOfVatCode)) {
            _tmpVatCode = null
          } else {
            _tmpVatCode = _stmt.getText(_columnIndexOfVatCode)
          }
          val _tmpDiscount: Double
          _tmpDiscount = _stmt.getDouble(_columnIndexOfDiscount)
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpDebt: Double?
          if (_stmt.isNull(_columnIndexOfDebt)) {
            _tmpDebt = null
          } else {
            _tmpDebt = _stmt.getDouble(_columnIndexOfDebt)
          }
          val _tmpSearch: String
          _tmpSearch = _stmt.getText(_columnIndexOfSearch)
          val _tmpBlock: Int
          _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
          val _tmpMaxCredit: Double
          _tmpMaxCredit = _stmt.getDouble(_columnIndexOfMaxCredit)
          val _tmpWaiting: Double
          _tmpWaiting = _stmt.getDouble(_columnIndexOfWaiting)
          val _tmpTerms: String
          _tmpTerms = _stmt.getText(_columnIndexOfTerms)
          val _tmpOverdue: String
          _tmpOverdue = _stmt.getText(_columnIndexOfOverdue)
          // Arguments are passed by position in PartnerEntity's constructor order.
          _result = PartnerEntity(_tmpId,_tmpName,_tmpVatCode,_tmpDiscount,_tmpAddress,_tmpPhone,_tmpDebt,_tmpSearch,_tmpBlock,_tmpMaxCredit,_tmpWaiting,_tmpTerms,_tmpOverdue)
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
   * Reads the same row as partner once, as read-only work outside a transaction. The mapping below
   * repeats the one in partner, so a change to PartnerEntity's columns must be made in both
   * places.
   */
  public override suspend fun partnerNow(id: Int): PartnerEntity? =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM partners WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfVatCode: Int = getColumnIndexOrThrow(_stmt, "vatCode")
      val _columnIndexOfDiscount: Int = getColumnIndexOrThrow(_stmt, "discount")
      val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
      val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
      val _columnIndexOfDebt: Int = getColumnIndexOrThrow(_stmt, "debt")
      val _columnIndexOfSearch: Int = getColumnIndexOrThrow(_stmt, "search")
      val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
      val _columnIndexOfMaxCredit: Int = getColumnIndexOrThrow(_stmt, "maxCredit")
      val _columnIndexOfWaiting: Int = getColumnIndexOrThrow(_stmt, "waiting")
      val _columnIndexOfTerms: Int = getColumnIndexOrThrow(_stmt, "terms")
      val _columnIndexOfOverdue: Int = getColumnIndexOrThrow(_stmt, "overdue")
      val _result: PartnerEntity?
      if (_stmt.step()) {
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpVatCode: String?
        if (_stmt.isNull(_columnIndexOfVatCode)) {
          _tmpVatCode = null
        } else {
          _tmpVatCode = _stmt.getText(_columnIndexOfVatCode)
        }
        val _tmpDiscount: Double
        _tmpDiscount = _stmt.getDouble(_columnIndexOfDiscount)
        val _tmpAddress: String?
        if (_stmt.isNull(_columnIndexOfAddress)) {
          _tmpAddress = null
        } else {
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
        }
        val _tmpPhone: String?
        if (_stmt.isNull(_columnIndexOfPhone)) {
          _tmpPhone = null
        } else {
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        }
        val _tmpDebt: Double?
        if (_stmt.isNull(_columnIndexOfDebt)) {
          _tmpDebt = null
        } else {
          _tmpDebt = _stmt.getDouble(_columnIndexOfDebt)
        }
        val _tmpSearch: String
        _tmpSearch = _stmt.getText(_columnIndexOfSearch)
        val _tmpBlock: Int
        _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
        val _tmpMaxCredit: Double
        _tmpMaxCredit = _stmt.getDouble(_columnIndexOfMaxCredit)
        val _tmpWaiting: Double
        _tmpWaiting = _stmt.getDouble(_columnIndexOfWaiting)
        val _tmpTerms: String
        _tmpTerms = _stmt.getText(_columnIndexOfTerms)
        val _tmpOverdue: String
        _tmpOverdue = _stmt.getText(_columnIndexOfOverdue)
        _result = PartnerEntity(_tmpId,_tmpName,_tmpVatCode,_tmpDiscount,_tmpAddress,_tmpPhone,_tmpDebt,_tmpSearch,_tmpBlock,_tmpMaxCredit,_tmpWaiting,_tmpTerms,_tmpOverdue)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits the number of partner rows and runs again after each change to partners. An empty table
   * gives 0.
   */
  public override fun partnerCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM partners"
    return createFlow(__db, false, arrayOf("partners")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a caller-built query and maps each row to a CatalogItem. The flow re-runs only on changes
   * to items, stock and photos, so a query that reads another table will not refresh when that
   * table changes.
   */
  public override fun search(query: SupportSQLiteQuery): Flow<List<CatalogItem>> {
    // The caller's query is copied into Room's own query form. Its SQL text and binding function
    // can then be used again on the fresh statement prepared at each re-run.
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.Companion.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return createFlow(__db, false, arrayOf("items", "stock", "photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound on each new statement before columns are looked up and rows are
        // stepped.
        _internalQuery.getBindingFunction().invoke(_stmt)
        // getColumnIndex returns -1 for a column the query did not select. Then id becomes 0,
        // price becomes 0.0, quant, reserved and photo become null, and a missing name, barcode,
        // grp or subgroup throws IllegalStateException through error.
        val _columnIndexOfId: Int = getColumnIndex(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndex(_stmt, "name")
        val _columnIndexOfBarcode: Int = getColumnIndex(_stmt, "barcode")
        val _columnIndexOfGrp: Int = getColumnIndex(_stmt, "grp")
        val _columnIndexOfSubgroup: Int = getColumnIndex(_stmt, "subgroup")
        val _columnIndexOfPrice: Int = getColumnIndex(_stmt, "price")
        val _columnIndexOfQuant: Int = getColumnIndex(_stmt, "quant")
        val _columnIndexOfReserved: Int = getColumnIndex(_stmt, "reserved")
        val _columnIndexOfPhoto: Int = getColumnIndex(_stmt, "photo")
        // For example, a query that selects only id, name, barcode, grp and subgroup gives
        // CatalogItems with price 0.0 and quant, reserved and photo null. A query with no matching
        // rows gives an empty list.
        val _result: MutableList<CatalogItem> = mutableListOf<CatalogItem>()
        while (_stmt.step()) {
          val _item: CatalogItem
          val _tmpId: Int
          if (_columnIndexOfId == -1) {
            _tmpId = 0
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          if (_columnIndexOfName == -1) {
            error("Missing value for a NON-NULL column 'name', found NULL value instead.")
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpBarcode: String
          if (_columnIndexOfBarcode == -1) {
            error("Missing value for a NON-NULL column 'barcode', found NULL value instead.")
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpGrp: String
          if (_columnIndexOfGrp == -1) {
            error("Missing value for a NON-NULL column 'grp', found NULL value instead.")
          } else {
            _tmpGrp = _stmt.getText(_columnIndexOfGrp)
          }
          val _tmpSubgroup: String
          if (_columnIndexOfSubgroup == -1) {
            error("Missing value for a NON-NULL column 'subgroup', found NULL value instead.")
          } else {
            _tmpSubgroup = _stmt.getText(_columnIndexOfSubgroup)
          }
          val _tmpPrice: Double
          if (_columnIndexOfPrice == -1) {
            _tmpPrice = 0.0
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          // The index is checked first, so isNull is never called with -1.
          val _tmpQuant: Double?
          if (_columnIndexOfQuant == -1 || _stmt.isNull(_columnIndexOfQuant)) {
            _tmpQuant = null
          } else {
            _tmpQuant = _stmt.getDouble(_columnIndexOfQuant)
          }
          val _tmpReserved: Double?
          if (_columnIndexOfReserved == -1 || _stmt.isNull(_columnIndexOfReserved)) {
            _tmpReserved = null
          } else {
            _tmpReserved = _stmt.getDouble(_columnIndexOfReserved)
          }
          val _tmpPhoto: String?
          if (_columnIndexOfPhoto == -1 || _stmt.isNull(_columnIndexOfPhoto)) {
            _tmpPhoto = null
          } else {
            _tmpPhoto = _stmt.getText(_columnIndexOfPhoto)
          }
          _item = CatalogItem(_tmpId,_tmpName,_tmpBarcode,_tmpGrp,_tmpSubgroup,_tmpPrice,_tmpQuant,_tmpReserved,_tmpPhoto)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a caller-built query over partners and maps every row with the private converter. The
   * flow re-runs only on changes to partners.
   */
  public override fun partners(query: SupportSQLiteQuery): Flow<List<PartnerEntity>> {
    val _internalQuery: RoomRawQuery = RoomSQLiteQuery.Companion.copyFrom(query).toRoomRawQuery()
    val _sql: String = _internalQuery.sql
    return createFlow(__db, false, arrayOf("partners")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _internalQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<PartnerEntity> = mutableListOf<PartnerEntity>()
        while (_stmt.step()) {
          val _item: PartnerEntity
          // The converter takes only the statement, so it looks up the column indexes again for
          // every row.
          _item = __entityStatementConverter_amDsBrokerx8DataDbPartnerEntity(_stmt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the current row of an already stepped statement to a PartnerEntity by column name, so the
   * query may select columns in any order or leave some out. A missing id or block becomes 0, and
   * a missing discount, maxCredit or waiting becomes 0.0. A missing vatCode, address, phone or
   * debt becomes null, while a missing name, search, terms or overdue throws
   * IllegalStateException.
   */
  private fun __entityStatementConverter_amDsBrokerx8DataDbPartnerEntity(_stmt: SQLiteStatement): PartnerEntity {
    val _columnIndexOfId: Int = getColumnIndex(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndex(_stmt, "name")
    val _columnIndexOfVatCode: Int = getColumnIndex(_stmt, "vatCode")
    val _columnIndexOfDiscount: Int = getColumnIndex(_stmt, "discount")
    val _columnIndexOfAddress: Int = getColumnIndex(_stmt, "address")
    val _columnIndexOfPhone: Int = getColumnIndex(_stmt, "phone")
    val _columnIndexOfDebt: Int = getColumnIndex(_stmt, "debt")
    val _columnIndexOfSearch: Int = getColumnIndex(_stmt, "search")
    val _columnIndexOfBlock: Int = getColumnIndex(_stmt, "block")
    val _columnIndexOfMaxCredit: Int = getColumnIndex(_stmt, "maxCredit")
    val _columnIndexOfWaiting: Int = getColumnIndex(_stmt, "waiting")
    val _columnIndexOfTerms: Int = getColumnIndex(_stmt, "terms")
    val _columnIndexOfOverdue: Int = getColumnIndex(_stmt, "overdue")
    val _tmpId: Int
    if (_columnIndexOfId == -1) {
      _tmpId = 0
    } else {
      _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
    }
    val _tmpName: String
    if (_columnIndexOfName == -1) {
      error("Missing value for a NON-NULL column 'name', found NULL value instead.")
    } else {
      _tmpName = _stmt.getText(_columnIndexOfName)
    }
    // -1 is tested before isNull, so a column absent from the result is treated the same as a NULL
    // value.
    val _tmpVatCode: String?
    if (_columnIndexOfVatCode == -1 || _stmt.isNull(_columnIndexOfVatCode)) {
      _tmpVatCode = null
    } else {
      _tmpVatCode = _stmt.getText(_columnIndexOfVatCode)
    }
    val _tmpDiscount: Double
    if (_columnIndexOfDiscount == -1) {
      _tmpDiscount = 0.0
    } else {
      _tmpDiscount = _stmt.getDouble(_columnIndexOfDiscount)
    }
    val _tmpAddress: String?
    if (_columnIndexOfAddress == -1 || _stmt.isNull(_columnIndexOfAddress)) {
      _tmpAddress = null
    } else {
      _tmpAddress = _stmt.getText(_columnIndexOfAddress)
    }
    val _tmpPhone: String?
    if (_columnIndexOfPhone == -1 || _stmt.isNull(_columnIndexOfPhone)) {
      _tmpPhone = null
    } else {
      _tmpPhone = _stmt.getText(_columnIndexOfPhone)
    }
    val _tmpDebt: Double?
    if (_columnIndexOfDebt == -1 || _stmt.isNull(_columnIndexOfDebt)) {
      _tmpDebt = null
    } else {
      _tmpDebt = _stmt.getDouble(_columnIndexOfDebt)
    }
    val _tmpSearch: String
    if (_columnIndexOfSearch == -1) {
      error("Missing value for a NON-NULL column 'search', found NULL value instead.")
    } else {
      _tmpSearch = _stmt.getText(_columnIndexOfSearch)
    }
    val _tmpBlock: Int
    if (_columnIndexOfBlock == -1) {
      _tmpBlock = 0
    } else {
      _tmpBlock = _stmt.getLong(_columnIndexOfBlock).toInt()
    }
    val _tmpMaxCredit: Double
    if (_columnIndexOfMaxCredit == -1) {
      _tmpMaxCredit = 0.0
    } else {
      _tmpMaxCredit = _stmt.getDouble(_columnIndexOfMaxCredit)
    }
    val _tmpWaiting: Double
    if (_columnIndexOfWaiting == -1) {
      _tmpWaiting = 0.0
    } else {
      _tmpWaiting = _stmt.getDouble(_columnIndexOfWaiting)
    }
    val _tmpTerms: String
    if (_columnIndexOfTerms == -1) {
      error("Missing value for a NON-NULL column 'terms', found NULL value instead.")
    } else {
      _tmpTerms = _stmt.getText(_columnIndexOfTerms)
    }
    val _tmpOverdue: String
    if (_columnIndexOfOverdue == -1) {
      error("Missing value for a NON-NULL column 'overdue', found NULL value instead.")
    } else {
      _tmpOverdue = _stmt.getText(_columnIndexOfOverdue)
    }
    return PartnerEntity(_tmpId,_tmpName,_tmpVatCode,_tmpDiscount,_tmpAddress,_tmpPhone,_tmpDebt,_tmpSearch,_tmpBlock,_tmpMaxCredit,_tmpWaiting,_tmpTerms,_tmpOverdue)
  }

  public companion object {
    /**
     * Returns an empty list because no column here needs a type converter. Each value is read as a
     * Long, Double or text and turned into an Int, Double or String directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
