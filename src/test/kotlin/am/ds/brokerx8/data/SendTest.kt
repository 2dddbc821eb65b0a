/*
 * Runs the send path end to end. Orders, returns and payments are stored locally, queued, and sent
 * by SendOrdersWorker, which the test runs itself through runSendWorker. Each case then reads the
 * rows back to see what the server's answer left: the state, the number or the error. It also
 * checks the stock and partner totals that the answer changed.
 */
package am.ds.brokerx8.data

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SendTest : StubbedTest() {

    @Test fun queuedOrdersAndReturnsAreSentOrRefused() = runBlocking<Unit> {
        login()
        // syncAll fills the catalogue and the partners that newOrder and the stock checks rely on.
        app.sync.syncAll()
        val alpha = app.db.catalog().partnerNow(10)!!
        val orders = app.orders
        val good = orders.newOrder(alpha).also { orders.setQuantity(it, 1, 10.0) }
        val tooMany = orders.newOrder(alpha).also { orders.setQuantity(it, 3, 50.0) } // 40 in stock
        val ret = orders.newReturn(alpha)
        // The returnable lines for partner 10 come from the server; item 101 is taken back in
        // quantity 3.
        orders.setReturnLine(ret, app.api.returnable(10).first { it.itemId == 101 }, 3.0)

        // queue counts 3, one per uuid, and enqueues the unique send-orders work.
        assertEquals(3, orders.queue(listOf(good, tooMany, ret)))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("send-orders").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(SendOrdersWorker::class.java.name in work.tags)
        // The job succeeds even though one order is refused; the refusal is recorded on that
        // order's row.
        assertEquals(ListenableWorker.Result.success(), runSendWorker())

        val dao = app.db.orders()
        val sent = dao.orderNow(good)!!
        assertEquals("sent", sent.state)
        // The accepted order takes the server's number, Z- followed by its order id, while the
        // return gets R-.
        assertEquals("Z-${sent.orderId}", sent.ordnum)
        val refused = dao.orderNow(tooMany)!!
        assertEquals("failed", refused.state)
        assertEquals("Apple juice 1 l: only 40 in stock, ordered 50", refused.error)
        // Only the refused order appears in the refused list.
        assertEquals(listOf(tooMany), orders.refused.value.map { it.uuid })
        assertEquals("R-${dao.orderNow(ret)!!.orderId}", dao.orderNow(ret)!!.ordnum)
        // Item 1 has 10 reserved, which is the good order's quantity.
        assertEquals(10.0, app.db.catalog().item(1).first()!!.reserved!!, 0.0)
        assertEquals(5.7, app.db.catalog().partnerNow(10)!!.waiting, 1e-9) // 10 × 0.6 less 5 %

        // A repeat of a sent order (its answer lost) is a duplicate: same number, nothing reserved twice.
        dao.upsert(sent.copy(state = "queued"))
        // sendQueued returns how many orders it sent, here the one order queued again.
        assertEquals(1, orders.sendQueued())
        assertEquals(sent.ordnum, dao.orderNow(good)!!.ordnum)
        assertEquals(10.0, app.db.catalog().item(1).first()!!.reserved!!, 0.0)

        // A refused order, once edited, goes again under the same uuid and is accepted.
        orders.setQuantity(tooMany, 3, 40.0)
        // Queuing the failed order again counts 1, and the next send takes it.
        assertEquals(1, orders.queue(tooMany))
        assertEquals(1, orders.sendQueued())
        assertEquals("sent", dao.orderNow(tooMany)!!.state)

        server.setState(good, "processed")
        server.setState(ret, "deleted")
        // refreshStatuses copies each order's state on the server into serverState.
        orders.refreshStatuses()
        assertEquals("processed", dao.orderNow(good)!!.serverState)
        assertEquals("deleted", dao.orderNow(ret)!!.serverState)
    }

    @Test fun paymentsAreSentAndRefreshDebt() = runBlocking<Unit> {
        login()
        app.sync.syncAll()
        val alpha = app.db.catalog().partnerNow(10)!!
        // The comment "  cash  " is stored trimmed to "cash".
        val paid = app.payments.add(alpha, 30.0, "  cash  ")
        val refused = app.payments.add(alpha, -5.0, "")

        assertEquals(ListenableWorker.Result.success(), runSendWorker())
        val dao = app.db.payments()
        val p = dao.paymentNow(paid)!!
        assertEquals("sent", p.state)
        assertEquals("cash", p.comment)
        assertEquals("Z-1000, Z-1001", p.orders) // the two open seed orders, oldest first
        // Alpha's debt drops from 150 after the first sync to 120 after the payment of 30.
        assertEquals(120.0, app.db.catalog().partnerNow(10)!!.debt!!, 0.0)
        assertEquals("failed", dao.paymentNow(refused)!!.state)
        // The negative amount is refused by the server, and its message is kept in error.
        assertEquals("The amount must be above zero", dao.paymentNow(refused)!!.error)

        // A session the server no longer knows ends the job without retrying; the payment waits.
        app.api.logout()
        val waiting = app.payments.add(alpha, 10.0, "")
        // The job returns failure rather than retry, and the new payment stays queued for a later
        // run.
        assertEquals(ListenableWorker.Result.failure(), runSendWorker())
        assertEquals("queued", dao.paymentNow(waiting)!!.state)
    }
}
