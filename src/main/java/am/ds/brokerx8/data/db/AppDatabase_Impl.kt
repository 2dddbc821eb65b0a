/*
 * Defines and checks the on-disk SQLite schema behind AppDatabase and hands out one DAO object per
 * kind. The open delegate holds the schema at version 7: createAllTables builds the eight entity
 * tables and the master-hash row in a new file, and onValidateSchema compares every live table
 * with the expected layout after a migration. The invalidation tracker and clearAllTables name the
 * same eight tables, so any table added to the schema must be added to all of these places at
 * once. Each DAO is built lazily on its first request and reused afterwards.
 */
package am.ds.brokerx8.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Only silences compiler warnings for the underscore-prefixed locals and unchecked casts below, so
 * it has no effect at run time.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so threads racing on the first sync() call still
   * receive one shared SyncDao_Impl.
   */
  private val syncDao: Lazy<SyncDao> = lazy {
    SyncDao_Impl(this)
  }

  /**
   * Built on the first catalog() call, like the other three DAO fields, and never rebuilt for the
   * life of this object.
   */
  private val catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  private val orderDao: Lazy<OrderDao> = lazy {
    OrderDao_Impl(this)
  }

  private val paymentDao: Lazy<PaymentDao> = lazy {
    PaymentDao_Impl(this)
  }

  /**
   * The version 7 passed here is what Room compares with the file's stored version to decide
   * whether migrations must run. A schema change therefore needs a new version together with
   * matching edits to createAllTables, dropAllTables and onValidateSchema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first string is the identity hash and must equal the value written into
    // room_master_table by createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "3351bf421fa30cdb928fe6aee39cb6ec", "c042146e0336ad4ce983fee111f65628") {
      // Room runs this for a file that has no schema yet. IF NOT EXISTS makes a repeated run leave
      // existing tables and rows alone. No foreign key is declared anywhere, so the database does
      // not tie order_lines to orders or stock to items, and deleting a parent row leaves its
      // children in place.
      public override fun createAllTables(connection: SQLiteConnection) {
        // id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so callers normally supply it. An
        // insert that omits adgCode stores an empty string, and onValidateSchema expects that same
        // DEFAULT text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `items` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `barcode` TEXT NOT NULL, `groupCode` TEXT NOT NULL, `grp` TEXT NOT NULL, `subgroup` TEXT NOT NULL, `price` REAL NOT NULL, `priceRet` REAL NOT NULL, `vat` INTEGER NOT NULL, `unit` TEXT NOT NULL, `search` TEXT NOT NULL, `block` INTEGER NOT NULL, `adgCode` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // Every catalog table (items, stock, partners, photos) has a block column with its own
        // index, so queries that filter on block use the index instead of scanning the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_items_block` ON `items` (`block`)")
        // Keyed by itemId alone, so each item has at most one stock row, and a second insert for
        // the same item conflicts unless the DAO replaces it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stock` (`itemId` INTEGER NOT NULL, `quant` REAL NOT NULL, `block` INTEGER NOT NULL, `reserved` REAL NOT NULL DEFAULT 0, PRIMARY KEY(`itemId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_block` ON `stock` (`block`)")
        // vatCode, address, phone and debt are the only nullable columns here, so readers must
        // treat a NULL debt apart from 0. The four columns that have DEFAULTs accept inserts that
        // leave them out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `partners` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `vatCode` TEXT, `discount` REAL NOT NULL, `address` TEXT, `phone` TEXT, `debt` REAL, `search` TEXT NOT NULL, `block` INTEGER NOT NULL, `maxCredit` REAL NOT NULL DEFAULT 0, `waiting` REAL NOT NULL DEFAULT 0, `terms` TEXT NOT NULL DEFAULT '', `overdue` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_partners_block` ON `partners` (`block`)")
        // One photo row per item. version is stored as free text and nothing here limits its
        // format.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photos` (`itemId` INTEGER NOT NULL, `version` TEXT NOT NULL, `block` INTEGER NOT NULL, PRIMARY KEY(`itemId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_photos_block` ON `photos` (`block`)")
        // The composite key (dataset, number) allows at most one hash per block number within each
        // dataset. No further index exists, so lookups by number alone cannot use the key's order.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_blocks` (`dataset` TEXT NOT NULL, `number` INTEGER NOT NULL, `hash` TEXT NOT NULL, PRIMARY KEY(`dataset`, `number`))")
        // The primary key is a text uuid, not an integer, so rows keep their identity without
        // depending on SQLite row ids. An insert that leaves out kind stores 'order', and state
        // and createdAt get separate indexes for filtering and sorting.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`uuid` TEXT NOT NULL, `partnerId` INTEGER NOT NULL, `partnerName` TEXT NOT NULL, `partnerDiscount` REAL NOT NULL, `comment` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `filledAt` INTEGER, `coordinates` TEXT, `state` TEXT NOT NULL, `sentAt` INTEGER, `orderId` INTEGER, `ordnum` TEXT, `serverState` TEXT, `error` TEXT, `kind` TEXT NOT NULL DEFAULT 'order', PRIMARY KEY(`uuid`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_state` ON `orders` (`state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_createdAt` ON `orders` (`createdAt`)")
        // With the key (orderUuid, itemId), an order can hold only one line per item, so adding an
        // item that is already in the order has to update its line instead of inserting a new one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `order_lines` (`orderUuid` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `name` TEXT NOT NULL, `barcode` TEXT NOT NULL, `vat` INTEGER NOT NULL, `basePrice` REAL NOT NULL, `discount` REAL NOT NULL, `price` REAL NOT NULL, `quant` REAL NOT NULL, `comment` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, `maxQuant` REAL NOT NULL DEFAULT 0, PRIMARY KEY(`orderUuid`, `itemId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_order_lines_orderUuid` ON `order_lines` (`orderUuid`)")
        // orders is a nullable TEXT column here, not a link to the orders table, and no constraint
        // checks what it contains.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `payments` (`uuid` TEXT NOT NULL, `partnerId` INTEGER NOT NULL, `partnerName` TEXT NOT NULL, `amount` REAL NOT NULL, `comment` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `state` TEXT NOT NULL, `sentAt` INTEGER, `orders` TEXT, `error` TEXT, PRIMARY KEY(`uuid`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payments_state` ON `payments` (`state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payments_partnerId` ON `payments` (`partnerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payments_createdAt` ON `payments` (`createdAt`)")
        // Room reads this single row (id 42) to compare the stored identity hash. INSERT OR
        // REPLACE keeps exactly one row even when the statement runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3351bf421fa30cdb928fe6aee39cb6ec')")
      }

      // Drops only the eight entity tables and leaves room_master_table. Room calls this when a
      // destructive fallback is allowed and then rebuilds everything through createAllTables,
      // which also rewrites the hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `items`")
        connection.execSQL("DROP TABLE IF EXISTS `stock`")
        connection.execSQL("DROP TABLE IF EXISTS `partners`")
        connection.execSQL("DROP TABLE IF EXISTS `photos`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_blocks`")
        connection.execSQL("DROP TABLE IF EXISTS `orders`")
        connection.execSQL("DROP TABLE IF EXISTS `order_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `payments`")
      }

      // Empty, so a new database starts with no seed rows, and every table stays empty until the
      // DAOs insert data.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open and hooks the invalidation tracker to this connection, so observable
      // queries are notified of writes made after opening.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // None of the tables here is an FTS table, so this step runs before migrations but leaves
      // the schema unchanged.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Empty, so no data fix-ups follow a migration beyond what the migrations themselves do.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: items, stock, partners, photos, sync_blocks, orders,
      // order_lines, payments. It returns at the first mismatch, so the message names only one
      // table even when several differ. In TableInfo.Column the arguments are name, SQL type,
      // not-null flag, primary-key position (0 means not in the key) and default text, and each
      // must equal what SQLite reports for the live column.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("barcode", TableInfo.Column("barcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("groupCode", TableInfo.Column("groupCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("grp", TableInfo.Column("grp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("subgroup", TableInfo.Column("subgroup", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("price", TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("priceRet", TableInfo.Column("priceRet", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("vat", TableInfo.Column("vat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("search", TableInfo.Column("search", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("block", TableInfo.Column("block", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as raw SQL text, so it is "''" with the quotes. Writing it as an
        // empty string would fail validation against the DEFAULT '' in createAllTables.
        _columnsItems.put("adgCode", TableInfo.Column("adgCode", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesItems.add(TableInfo.Index("index_items_block", false, listOf("block"), listOf("ASC")))
        val _infoItems: TableInfo = TableInfo("items", _columnsItems, _foreignKeysItems, _indicesItems)
        // Reads the live table's columns, foreign keys and indices from the connection, so the
        // comparison sees the file as it really is after migration.
        val _existingItems: TableInfo = read(connection, "items")
        // On a mismatch the message reads "items(am.ds.brokerx8.data.db.ItemEntity)." followed by
        // an Expected block and a Found block, which lets the two layouts be compared line by
        // line.
        if (!_infoItems.equals(_existingItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |items(am.ds.brokerx8.data.db.ItemEntity).
              | Expected:
              |""".trimMargin() + _infoItems + """
              |
              | Found:
              |""".trimMargin() + _existingItems)
        }
        val _columnsStock: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStock.put("itemId", TableInfo.Column("itemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStock.put("quant", TableInfo.Column("quant", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStock.put("block", TableInfo.Column("block", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A numeric default is the bare text "0" with no quotes, matching DEFAULT 0 in the stock
        // table's CREATE statement.
        _columnsStock.put("reserved", TableInfo.Column("reserved", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStock: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStock: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStock.add(TableInfo.Index("index_stock_block", false, listOf("block"), listOf("ASC")))
        val _infoStock: TableInfo = TableInfo("stock", _columnsStock, _foreignKeysStock, _indicesStock)
        val _existingStock: TableInfo = read(connection, "stock")
        if (!_infoStock.equals(_existingStock)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stock(am.ds.brokerx8.data.db.StockEntity).
              | Expected:
              |""".trimMargin() + _infoStock + """
              |
              | Found:
              |""".trimMargin() + _existingStock)
        }
        val _columnsPartners: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPartners.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Passing false for not-null matches a column declared without NOT NULL. Adding NOT NULL
        // to vatCode in SQL alone would make partners fail this check.
        _columnsPartners.put("vatCode", TableInfo.Column("vatCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("discount", TableInfo.Column("discount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("address", TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("debt", TableInfo.Column("debt", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("search", TableInfo.Column("search", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("block", TableInfo.Column("block", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("maxCredit", TableInfo.Column("maxCredit", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("waiting", TableInfo.Column("waiting", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("terms", TableInfo.Column("terms", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPartners.put("overdue", TableInfo.Column("overdue", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPartners: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPartners: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPartners.add(TableInfo.Index("index_partners_block", false, listOf("block"), listOf("ASC")))
        val _infoPartners: TableInfo = TableInfo("partners", _columnsPartners, _foreignKeysPartners, _indicesPartners)
        val _existingPartners: TableInfo = read(connection, "partners")
        if (!_infoPartners.equals(_existingPartners)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |partners(am.ds.brokerx8.data.db.PartnerEntity).
              | Expected:
              |""".trimMargin() + _infoPartners + """
              |
              | Found:
              |""".trimMargin() + _existingPartners)
        }
        val _columnsPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotos.put("itemId", TableInfo.Column("itemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("version", TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("block", TableInfo.Column("block", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPhotos.add(TableInfo.Index("index_photos_block", false, listOf("block"), listOf("ASC")))
        val _infoPhotos: TableInfo = TableInfo("photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos)
        val _existingPhotos: TableInfo = read(connection, "photos")
        if (!_infoPhotos.equals(_existingPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |photos(am.ds.brokerx8.data.db.PhotoEntity).
              | Expected:
              |""".trimMargin() + _infoPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingPhotos)
        }
        val _columnsSyncBlocks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncBlocks.put("dataset", TableInfo.Column("dataset", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 records number as the second key column. Swapping the two positions would
        // describe the key as (number, dataset) and fail against the file.
        _columnsSyncBlocks.put("number", TableInfo.Column("number", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncBlocks.put("hash", TableInfo.Column("hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncBlocks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncBlocks: MutableSet<TableInfo.Index> = mutableSetOf()
        // sync_blocks is the only table whose index set stays empty, since its composite primary
        // key is its only lookup structure.
        val _infoSyncBlocks: TableInfo = TableInfo("sync_blocks", _columnsSyncBlocks, _foreignKeysSyncBlocks, _indicesSyncBlocks)
        val _existingSyncBlocks: TableInfo = read(connection, "sync_blocks")
        if (!_infoSyncBlocks.equals(_existingSyncBlocks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_blocks(am.ds.brokerx8.data.db.SyncBlockEntity).
              | Expected:
              |""".trimMargin() + _infoSyncBlocks + """
              |
              | Found:
              |""".trimMargin() + _existingSyncBlocks)
        }
        val _columnsOrders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOrders.put("uuid", TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("partnerId", TableInfo.Column("partnerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("partnerName", TableInfo.Column("partnerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("partnerDiscount", TableInfo.Column("partnerDiscount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("filledAt", TableInfo.Column("filledAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("coordinates", TableInfo.Column("coordinates", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("orderId", TableInfo.Column("orderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("ordnum", TableInfo.Column("ordnum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("serverState", TableInfo.Column("serverState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This default includes its quotes, "'order'", because SQLite reports the text literal
        // exactly as it was written in the CREATE statement.
        _columnsOrders.put("kind", TableInfo.Column("kind", "TEXT", true, 0, "'order'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOrders: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOrders.add(TableInfo.Index("index_orders_state", false, listOf("state"), listOf("ASC")))
        _indicesOrders.add(TableInfo.Index("index_orders_createdAt", false, listOf("createdAt"), listOf("ASC")))
        val _infoOrders: TableInfo = TableInfo("orders", _columnsOrders, _foreignKeysOrders, _indicesOrders)
        val _existingOrders: TableInfo = read(connection, "orders")
        if (!_infoOrders.equals(_existingOrders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |orders(am.ds.brokerx8.data.db.OrderEntity).
              | Expected:
              |""".trimMargin() + _infoOrders + """
              |
              | Found:
              |""".trimMargin() + _existingOrders)
        }
        val _columnsOrderLines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOrderLines.put("orderUuid", TableInfo.Column("orderUuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // itemId comes second in the composite key after orderUuid, the same order as PRIMARY
        // KEY(`orderUuid`, `itemId`) in createAllTables.
        _columnsOrderLines.put("itemId", TableInfo.Column("itemId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("barcode", TableInfo.Column("barcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("vat", TableInfo.Column("vat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("basePrice", TableInfo.Column("basePrice", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("discount", TableInfo.Column("discount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("price", TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("quant", TableInfo.Column("quant", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("maxQuant", TableInfo.Column("maxQuant", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrderLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOrderLines: MutableSet<TableInfo.Index> = mutableSetOf()
        // An expected index is matched by name, uniqueness, columns and sort order. Renaming
        // index_order_lines_orderUuid in SQL without changing it here makes validation fail.
        _indicesOrderLines.add(TableInfo.Index("index_order_lines_orderUuid", false, listOf("orderUuid"), listOf("ASC")))
        val _infoOrderLines: TableInfo = TableInfo("order_lines", _columnsOrderLines, _foreignKeysOrderLines, _indicesOrderLines)
        val _existingOrderLines: TableInfo = read(connection, "order_lines")
        if (!_infoOrderLines.equals(_existingOrderLines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |order_lines(am.ds.brokerx8.data.db.OrderLineEntity).
              | Expected:
              |""".trimMargin() + _infoOrderLines + """
              |
              | Found:
              |""".trimMargin() + _existingOrderLines)
        }
        val _columnsPayments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPayments.put("uuid", TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("partnerId", TableInfo.Column("partnerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("partnerName", TableInfo.Column("partnerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("orders", TableInfo.Column("orders", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPayments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPayments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPayments.add(TableInfo.Index("index_payments_state", false, listOf("state"), listOf("ASC")))
        _indicesPayments.add(TableInfo.Index("index_payments_partnerId", false, listOf("partnerId"), listOf("ASC")))
        // payments is the only table with three expected indexes, one each on state, partnerId and
        // createdAt, all ascending and none unique.
        _indicesPayments.add(TableInfo.Index("index_payments_createdAt", false, listOf("createdAt"), listOf("ASC")))
        val _infoPayments: TableInfo = TableInfo("payments", _columnsPayments, _foreignKeysPayments, _indicesPayments)
        val _existingPayments: TableInfo = read(connection, "payments")
        if (!_infoPayments.equals(_existingPayments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |payments(am.ds.brokerx8.data.db.PaymentEntity).
              | Expected:
              |""".trimMargin() + _infoPayments + """
              |
              | Found:
              |""".trimMargin() + _existingPayments)
        }
        // Reached only when all eight tables matched, so Room can go on opening the file.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps stay empty because the schema has no FTS shadow tables and no views. Only the eight
   * tables listed are watched, so a table left out of this list would never notify its observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "items", "stock", "partners", "photos", "sync_blocks", "orders", "order_lines", "payments")
  }

  public override fun clearAllTables() {
    // Deletes the rows from all eight tables but keeps the schema, the version and the hash row.
    // The false flag matches a schema that declares no foreign keys.
    super.performClear(false, "items", "stock", "partners", "photos", "sync_blocks", "orders", "order_lines", "payments")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so the
   * database can check that the builder supplied each of them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SyncDao::class, SyncDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OrderDao::class, OrderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PaymentDao::class, PaymentDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The returned set is empty, so no AutoMigrationSpec instance has to be supplied to the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations: a file older than 7 is rebuilt only where the builder allows it.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * All four accessors return the cached lazy value, so repeated calls hand back the same DAO
   * object.
   */
  public override fun sync(): SyncDao = syncDao.value

  public override fun catalog(): CatalogDao = catalogDao.value

  public override fun orders(): OrderDao = orderDao.value

  public override fun payments(): PaymentDao = paymentDao.value
}
