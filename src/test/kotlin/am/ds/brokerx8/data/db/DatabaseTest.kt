/*
 * Exercises the Room DAOs of AppDatabase directly, without the app or the network. One test fills
 * the catalogue tables and the sync blocks, deletes by block and searches. The other builds an
 * order with lines and reads its summary, the partner's credit and the order's stock.
 */
package am.ds.brokerx8.data.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DatabaseTest {
    /**
     * Config uses a plain Application, so the database opens without BrokerApp.
     */
    private val db = AppDatabase.open(ApplicationProvider.getApplicationContext())

    @After fun close() = db.close()

    /**
     * The block number is the last argument, and price fills both price fields.
     */
    private fun item(id: Int, block: Int, price: Double = 10.0) =
        ItemEntity(id, "Item $id", "bc$id", "G1", "Drinks", "Water", price, price, 20, "pc", "item $id", block)

    @Test fun syncBlocksUpsertAndDeleteByBlock() = runBlocking {
        val sync = db.sync()
        sync.upsertItems(listOf(item(1, 0), item(2, 0), item(3, 1)))
        // Upserting item 1 again replaces it, so the search later shows its price as 12.
        sync.upsertItems(listOf(item(1, 0, price = 12.0)))
        sync.upsertStock(listOf(StockEntity(1, 5.0, 0), StockEntity(3, 2.0, 1)))
        sync.upsertPartners(listOf(PartnerEntity(7, "Shop", null, 0.0, null, null, 100.0, "shop", 0, maxCredit = 150.0)))
        sync.upsertPhotos(listOf(PhotoEntity(1, "v1", 0)))
        sync.upsertBlocks(listOf(SyncBlockEntity("items", 0, "a"), SyncBlockEntity("items", 1, "b")))
        sync.upsertBlocks(listOf(SyncBlockEntity("items", 1, "c")))
        assertEquals(listOf("a", "c"), sync.blocks("items").map { it.hash })
        // These deletes take block numbers: block 1 holds item 3 and its stock, so items 1 and 2
        // remain.
        sync.deleteItems(listOf(1)); sync.deleteStock(listOf(1)); sync.deleteBlocks("items", listOf(1))
        // Item 2 got no stock row above; after ensureStock, addReserved leaves 1.5 reserved for
        // it.
        sync.ensureStock(2, 0); sync.addReserved(2, 1.5)
        val found = db.catalog().search(CatalogSearch.query("", null, null)).first()
        assertEquals(listOf(1, 2), found.map { it.id })
        assertEquals(12.0, found[0].price, 0.0)
        // The photo version from PhotoEntity appears on the item the search finds.
        assertEquals("v1", found[0].photo)
        assertEquals(1.5, found[1].reserved!!, 0.0)
        assertEquals(listOf("Water"), db.catalog().subgroups("Drinks").first())
        assertEquals(1, sync.blocks("items").size)
        // clearCatalog leaves no items behind.
        sync.clearCatalog()
        assertEquals(0, db.catalog().itemCountNow())
    }

    @Test fun orderLinesSummaryCreditAndStockOfOrder() = runBlocking {
        val sync = db.sync(); val orders = db.orders()
        sync.upsertItems(listOf(item(1, 0), item(2, 0)))
        sync.upsertStock(listOf(StockEntity(1, 5.0, 0), StockEntity(2, 1.0, 0)))
        sync.upsertPartners(listOf(PartnerEntity(7, "Shop", null, 0.0, null, null, 100.0, "shop", 0, maxCredit = 150.0)))
        sync.addWaiting(7, 20.0)
        orders.upsert(OrderEntity("o1", 7, "Shop", 0.0, createdAt = 1000))
        orders.upsertLine(OrderLineEntity("o1", 1, "Item 1", "bc1", 20, 10.0, 0.0, 10.0, 2.0, addedAt = 1))
        orders.upsertLine(OrderLineEntity("o1", 2, "Item 2", "bc2", 20, 10.0, 0.0, 10.0, 3.0, addedAt = 2))
        // The same order and item replace the earlier line, so item 2 ends at 4 and the order
        // keeps 2 lines.
        orders.upsertLine(OrderLineEntity("o1", 2, "Item 2", "bc2", 20, 10.0, 0.0, 10.0, 4.0, addedAt = 2))
        val summary = orders.summaries().first().single()
        assertEquals(2, summary.lines)
        // 10 × 2 + 10 × 4 gives the total of 60.
        assertEquals(60.0, summary.total, 1e-9)
        val credit = orders.credit(7).first()!!
        // Owed is 100 from the partner row, plus 20 waiting, plus 60 in the order, which makes
        // 180, above the maxCredit of 150.
        assertEquals(180.0, credit.owed, 1e-9)
        assertTrue(credit.over)
        assertEquals(listOf("o1"), orders.overCreditNow())
        assertEquals(listOf(1, 2), sync.stockOfOrder("o1").first().map { it.itemId })
        // Deleting the order also removes its lines.
        orders.deleteOrder("o1")
        assertNull(orders.orderNow("o1"))
        assertEquals(emptyList<OrderLineEntity>(), orders.linesNow("o1"))
    }
}
