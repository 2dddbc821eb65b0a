/*
 * Room data-access interface for locally stored catalog data: stored block hashes per dataset,
 * plus rows of items, partners, stock and photos, each tagged with the block number it arrived in.
 * Each of these tables offers a replacing upsert, a delete by block numbers, and a full clear, so
 * rows of chosen blocks can be dropped and written again alongside updated block hashes. Stock
 * also tracks a reserved amount per item, and partners sum a waiting amount.
 */
package am.ds.brokerx8.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncDao {

    // --- sync blocks ---
    @Query("SELECT * FROM sync_blocks WHERE dataset = :dataset ORDER BY number")
    suspend fun blocks(dataset: String): List<SyncBlockEntity>

    /**
     * REPLACE means a block whose (dataset, number) key already exists has its stored hash
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBlocks(blocks: List<SyncBlockEntity>)

    /**
     * Only blocks of the given dataset are removed; an empty numbers list matches no rows.
     */
    @Query("DELETE FROM sync_blocks WHERE dataset = :dataset AND number IN (:numbers)")
    suspend fun deleteBlocks(dataset: String, numbers: List<Int>)

    @Query("DELETE FROM sync_blocks")
    suspend fun clearBlocks()

    // --- items ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItems(rows: List<ItemEntity>)

    /**
     * Rows are matched by their block column, not by item id, so every item stored with one of
     * these block numbers is removed.
     */
    @Query("DELETE FROM items WHERE block IN (:blocks)")
    suspend fun deleteItems(blocks: List<Int>)

    @Query("DELETE FROM items")
    suspend fun clearItems()

    // --- partners ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPartners(rows: List<PartnerEntity>)

    @Query("DELETE FROM partners WHERE block IN (:blocks)")
    suspend fun deletePartners(blocks: List<Int>)

    @Query("DELETE FROM partners")
    suspend fun clearPartners()

    // --- stock ---
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStock(rows: List<StockEntity>)

    @Query("DELETE FROM stock WHERE block IN (:blocks)")
    suspend fun deleteStock(blocks: List<Int>)

    /** Inserts a zero-quantity row if it is missing; existing rows are left as they are. */
    @Query("INSERT OR IGNORE INTO stock (item_id, quant, block, reserved) VALUES (:itemId, 0, :block, 0)")
    suspend fun ensureStock(itemId: Int, block: Int)

    /** Increases reserved without touching quant. */
    @Query("UPDATE stock SET reserved = reserved + :quant WHERE item_id = :itemId")
    suspend fun addReserved(itemId: Int, quant: Double)

    /** Stock rows of the items in the order with the given uuid. */
    @Transaction
    @Query("""
        SELECT s.*
        FROM stock s
        WHERE s.item_id IN (SELECT item_id FROM order_parts WHERE parent_id = :uuid)
        ORDER BY s.item_id
    """)
    /**
     * As a Flow, Room emits the list again when the queried tables change; items of the order that
     * have no stock row are simply absent.
     */
    fun stockOfOrder(uuid: String): Flow<List<StockEntity>>

    @Query("DELETE FROM stock")
    suspend fun clearStock()

    // --- photos ---
    @Query("SELECT * FROM photos")
    suspend fun allPhotos(): List<PhotoEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPhotos(rows: List<PhotoEntity>)

    @Query("DELETE FROM photos WHERE block IN (:blocks)")
    suspend fun deletePhotos(blocks: List<Int>)

    @Query("DELETE FROM photos")
    suspend fun clearPhotos()

    /** Adds a payment amount to the partner's waiting sum. */
    @Query("UPDATE partners SET waiting = waiting + :amount WHERE id = :partnerId")
    suspend fun addWaiting(partnerId: Int, amount: Double)

    /** Removes all catalog data together with the block hashes. */
    suspend fun clearCatalog() {
        // Clearing sync_blocks too leaves blocks() returning an empty list for every dataset
        // afterwards.
        clearItems(); clearStock(); clearPartners(); clearPhotos(); clearBlocks()
    }
}
