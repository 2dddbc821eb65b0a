/*
 * Checks that a full sync loads items, stock, partners and photos. It then checks that a second
 * sync, run after one stock change, fetches only the changed block.
 */
package am.ds.brokerx8.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : StubbedTest() {

    @Test fun syncLoadsAllDatasetsThenOnlyChangedBlocks() = runBlocking<Unit> {
        login()
        val first = app.sync.syncAll()
        // items: 2 blocks, stock: 1, partners: 1, photos: 2
        assertEquals(SyncSummary(6, 5, 2, 2, false), first)

        val catalog = app.db.catalog()
        val cola = catalog.item(1).first()!!
        assertEquals("Drinks", cola.grp)
        assertEquals(120.0, cola.quant!!, 0.0)
        val photo = PhotoFiles.file(app, 1, cola.photo)!!
        // Bytes 1 to 3 of every PNG file read "PNG", so this shows the photo was written as PNG
        // data.
        assertTrue(photo.readBytes().copyOfRange(1, 4).decodeToString() == "PNG")

        val alpha = catalog.partnerNow(10)!!
        assertEquals(150.0, alpha.debt!!, 0.0)
        assertEquals(setOf("Drinks", "Sweets"), OrderRules.terms(alpha).keys)
        assertEquals("Sweets", OrderRules.overdue(alpha).single().group)
        assertEquals(null, catalog.partnerNow(12)) // another broker's partner

        server.setStock(3, 7.0)
        val second = app.sync.syncAll()
        // After one stock change, one block is fetched and no photos are downloaded again.
        assertEquals(SyncSummary(1, 5, 2, 0, false), second)
        assertEquals(7.0, catalog.item(3).first()!!.quant!!, 0.0)
        // The item blocks keep their numbers, 0 and 1, across both syncs.
        assertEquals(listOf(0, 1), app.db.sync().blocks("items").map { it.number })
    }
}
