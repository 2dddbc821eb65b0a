package am.ds.brokerx8.data.db

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * DAO over the synced tables: items, stock, partners, photos and their block hashes. Each upsert
 * runs the insert adapter first and, on a key conflict, the update adapter on the same row.
 */
public class SyncDao_Impl(
  __db: RoomDatabase,
) : SyncDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfSyncBlockEntity: EntityUpsertAdapter<SyncBlockEntity> = EntityUpsertAdapter<SyncBlockEntity>(SyncBlockInsertAdapter(), SyncBlockUpdateAdapter())

  private val __upsertAdapterOfItemEntity: EntityUpsertAdapter<ItemEntity> = EntityUpsertAdapter<ItemEntity>(ItemInsertAdapter(), ItemUpdateAdapter())

  private val __upsertAdapterOfPartnerEntity: EntityUpsertAdapter<PartnerEntity> = EntityUpsertAdapter<PartnerEntity>(PartnerInsertAdapter(), PartnerUpdateAdapter())

  private val __upsertAdapterOfStockEntity: EntityUpsertAdapter<StockEntity> = EntityUpsertAdapter<StockEntity>(StockInsertAdapter(), StockUpdateAdapter())

  private val __upsertAdapterOfPhotoEntity: EntityUpsertAdapter<PhotoEntity> = EntityUpsertAdapter<PhotoEntity>(PhotoInsertAdapter(), PhotoUpdateAdapter())
  init {
    this.__db = __db
  }

  public override suspend fun blocks(dataset: String): List<SyncBlockEntity> {
    val _sql: String = "SELECT * FROM sync_blocks WHERE dataset = ? ORDER BY number"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dataset)
        val _columnIndexOfDataset: Int = getColumnIndexOrThrow(_stmt, "dataset")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _result: MutableList<SyncBlockEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(SyncBlockEntity(_stmt.getText(_columnIndexOfDataset), _stmt.getLong(_columnIndexOfNumber).toInt(), _stmt.getText(_columnIndexOfHash)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertBlocks(blocks: List<SyncBlockEntity>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfSyncBlockEntity.upsert(_connection, blocks)
  }

  public override suspend fun deleteBlocks(dataset: String, numbers: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM sync_blocks WHERE dataset = ? AND number IN (")
    appendPlaceholders(_stringBuilder, numbers.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dataset)
        _argIndex = 2
        for (_item: Int in numbers) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearBlocks() {
    val _sql: String = "DELETE FROM sync_blocks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {

        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertItems(rows: List<ItemEntity>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfItemEntity.upsert(_connection, rows)
  }

  public override suspend fun deleteItems(blocks: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM items WHERE block IN (")
    appendPlaceholders(_stringBuilder, blocks.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in blocks) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearItems() {
    val _sql: String = "DELETE FROM items"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {

        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertPartners(rows: List<PartnerEntity>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfPartnerEntity.upsert(_connection, rows)
  }

  public override suspend fun deletePartners(blocks: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM partners WHERE block IN (")
    appendPlaceholders(_stringBuilder, blocks.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in blocks) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearPartners() {
    val _sql: String = "DELETE FROM partners"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {

        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertStock(rows: List<StockEntity>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfStockEntity.upsert(_connection, rows)
  }

  public override suspend fun deleteStock(blocks: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM stock WHERE block IN (")
    appendPlaceholders(_stringBuilder, blocks.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in blocks) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ensureStock(itemId: Int, block: Int) {
    val _sql: String = "INSERT OR IGNORE INTO stock (itemId, quant, block, reserved) VALUES (?, 0, ?, 0)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, itemId.toLong())
        _stmt.bindLong(2, block.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun addReserved(itemId: Int, quant: Double) {
    val _sql: String = "UPDATE stock SET reserved = reserved + ? WHERE itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindDouble(1, quant)
        _stmt.bindLong(2, itemId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs when stock or order_lines change; items without a stock row are absent.
   */
  public override fun stockOfOrder(uuid: String): Flow<List<StockEntity>> {
    val _sql: String = "SELECT s.* FROM stock s WHERE s.itemId IN (SELECT itemId FROM order_lines WHERE orderUuid = ?) ORDER BY s.itemId"
    return createFlow(__db, true, arrayOf("stock", "order_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfQuant: Int = getColumnIndexOrThrow(_stmt, "quant")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _columnIndexOfReserved: Int = getColumnIndexOrThrow(_stmt, "reserved")
        val _result: MutableList<StockEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(StockEntity(_stmt.getLong(_columnIndexOfItemId).toInt(), _stmt.getDouble(_columnIndexOfQuant), _stmt.getLong(_columnIndexOfBlock).toInt(), _stmt.getDouble(_columnIndexOfReserved)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearStock() {
    val _sql: String = "DELETE FROM stock"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {

        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allPhotos(): List<PhotoEntity> {
    val _sql: String = "SELECT * FROM photos"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfBlock: Int = getColumnIndexOrThrow(_stmt, "block")
        val _result: MutableList<PhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(PhotoEntity(_stmt.getLong(_columnIndexOfItemId).toInt(), _stmt.getText(_columnIndexOfVersion), _stmt.getLong(_columnIndexOfBlock).toInt()))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertPhotos(rows: List<PhotoEntity>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfPhotoEntity.upsert(_connection, rows)
  }

  public override suspend fun deletePhotos(blocks: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM photos WHERE block IN (")
    appendPlaceholders(_stringBuilder, blocks.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in blocks) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearPhotos() {
    val _sql: String = "DELETE FROM photos"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {

        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun addWaiting(partnerId: Int, amount: Double) {
    val _sql: String = "UPDATE partners SET waiting = waiting + ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindDouble(1, amount)
        _stmt.bindLong(2, partnerId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
