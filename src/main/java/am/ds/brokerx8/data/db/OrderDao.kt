/*
 * Room DAO for orders and their lines, linked by orderUuid. Inserts replace rows on a key
 * conflict, while reads come either as Flows that emit again when the queried tables change or as
 * suspend "Now" snapshots for one-off use. Deleting an order removes its lines first, then the
 * order row. The aggregate queries join order_lines to orders to total quantities or line sums for
 * every order whose status is not 'Отправлен'.
 */
package am.ds.brokerx8.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface OrderDao {
    /**
     * With REPLACE, saving an order whose key already exists deletes the old row and inserts the
     * new one, rather than merging fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(order: OrderEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertLine(line: OrderLineEntity)

    @Query("SELECT * FROM orders WHERE uuid=:uuid") fun order(uuid: String): Flow<OrderEntity?>

    @Query("SELECT * FROM orders WHERE uuid=:uuid") suspend fun orderNow(uuid: String): OrderEntity?

    @Query("SELECT * FROM order_lines WHERE orderUuid=:uuid ORDER BY block, id")
    fun lines(uuid: String): Flow<List<OrderLineEntity>>

    /**
     * Unlike lines(), this has no ORDER BY, so the row order is unspecified.
     */
    @Query("SELECT * FROM order_lines WHERE orderUuid=:uuid")
    suspend fun linesNow(uuid: String): List<OrderLineEntity>

    /**
     * Returns null when the order has no line for the item; if several lines match, LIMIT 1
     * returns just one of them.
     */
    @Query("SELECT * FROM order_lines WHERE orderUuid=:uuid AND itemId=:itemId LIMIT 1")
    suspend fun line(uuid: String, itemId: Int): OrderLineEntity?

    @Query("SELECT * FROM orders ORDER BY orderDate DESC")
    fun summaries(): Flow<List<OrderSummary>>

    @Query("SELECT * FROM orders WHERE partnerId=:partnerId ORDER BY orderDate DESC")
    fun ofPartner(partnerId: Int): Flow<List<OrderSummary>>

    // Distinct groups of a single order.
    @Query("SELECT DISTINCT grp FROM order_lines WHERE orderUuid=:uuid AND grp IS NOT NULL ORDER BY grp")
    fun groupsOf(uuid: String): Flow<List<String>>

    /**
     * One-shot snapshot of groupsOf(), with the same filtering and ordering.
     */
    @Query("SELECT DISTINCT grp FROM order_lines WHERE orderUuid=:uuid AND grp IS NOT NULL ORDER BY grp")
    suspend fun groupsNow(uuid: String): List<String>

    // Current statuses of all pending (not yet sent/failed) orders.
    @Query("SELECT status FROM orders WHERE status NOT IN ('Отправлен','Ошибка') ORDER BY orderDate DESC")
    suspend fun pendingStatus(): List<String>

    @Query("DELETE FROM order_lines WHERE orderUuid=:uuid")
    suspend fun deleteLines(uuid: String)

    @Query("DELETE FROM order_lines WHERE orderUuid=:uuid AND itemId=:itemId")
    suspend fun deleteLine(uuid: String, itemId: Int)

    @Query("DELETE FROM orders WHERE uuid=:uuid")
    suspend fun deleteOrderRow(uuid: String)

    // Remove everything belonging to an order.
    @Transaction
    suspend fun deleteOrder(uuid: String) {
        // Both deletes run in one transaction, so either both take effect or neither does.
        deleteLines(uuid)
        deleteOrderRow(uuid)
    }

    // --- Purge orders that are 'Отправлен' and older than the cutoff ---
    @Query("DELETE FROM order_lines WHERE orderUuid IN (SELECT uuid FROM orders WHERE status='Отправлен' AND orderDate < :before)")
    suspend fun purgeLines(before: Long)

    /**
     * purgeSent calls this after purgeLines. If the order were reversed, the subquery in
     * purgeLines would no longer find those orders and their lines would be left behind.
     */
    @Query("DELETE FROM orders WHERE status='Отправлен' AND orderDate < :before")
    suspend fun purgeOrders(before: Long)

    @Query("SELECT * FROM orders WHERE status IN (:state)")
    suspend fun withState(state: String): List<OrderEntity>

    @Transaction
    suspend fun purgeSent(before: Long) {
        purgeLines(before); purgeOrders(before)
    }

    // --- Segments with status «Над лимитом» ---
    @Query("SELECT guid AS segmentGuid, code, name FROM segments WHERE status='Над лимитом' ORDER BY code")
    fun overCredit(): Flow<List<OverCredit>>
    @Query("SELECT guid AS segmentGuid, code, name FROM segments WHERE status='Над лимитом' ORDER BY code")
    suspend fun overCreditNow(): List<String>

    // --- Credit block state of a partner ---
    @Query("SELECT blocked, blockReason FROM segments WHERE id=:partnerId LIMIT 1")
    fun credit(partnerId: Int): Flow<PartnerCredit?>

    // --- Total quantities of unsent orders per item, without price ---
    @Query("""SELECT l.itemId, SUM(l.quant) AS quant
        FROM order_lines l JOIN orders o ON o.uuid = l.orderUuid
        WHERE o.status != 'Отправлен' GROUP BY l.itemId ORDER BY l.itemId""")
    /**
     * Example: item 7 with quant 2 in one unsent order and 3 in another gives a single row (7,
     * 5.0). Orders in 'Ошибка' are counted here, because only 'Отправлен' is excluded.
     */
    fun unsent(): Flow<List<ItemQuant>>

    // Item quantities of a single order.
    @Query("SELECT itemId, quant FROM order_lines WHERE orderUuid=:uuid")
    fun quantities(uuid: String): Flow<List<ItemQuant>>

    // Unsent orders grouped by grp (lines with grp=null are excluded).
    @Query("""SELECT l.grp, SUM(l.line) AS total
        FROM order_lines l JOIN orders o ON o.uuid = l.orderUuid
        WHERE o.status != 'Отправлен' AND l.grp IS NOT NULL
        GROUP BY l.grp ORDER BY l.grp""")
    /**
     * Sums the line column, not quant. For example, one grp with lines of 10.0 and 5.5 gives a
     * total of 15.5.
     */
    fun unsentGroups(): Flow<List<OrderGroup>>
}
