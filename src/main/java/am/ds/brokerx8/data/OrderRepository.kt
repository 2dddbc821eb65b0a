package am.ds.brokerx8.data

import am.ds.brokerx8.data.db.AppDatabase
import am.ds.brokerx8.data.db.OrderEntity
import am.ds.brokerx8.data.db.OrderLineEntity
import am.ds.brokerx8.data.db.PartnerEntity
import am.ds.brokerx8.data.net.Api
import am.ds.brokerx8.data.net.ApiException
import am.ds.brokerx8.data.net.OrderDto
import am.ds.brokerx8.data.net.OrderLineDto
import am.ds.brokerx8.data.net.ReturnDto
import am.ds.brokerx8.data.net.ReturnLineDto
import am.ds.brokerx8.data.net.ReturnableItem

import android.content.Context

import androidx.room.withTransaction

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.math.roundToLong

/**
 * Local orders and returns: drafts, queueing for upload, sending and status refresh.
 *
 * [newOrder] creates a draft and makes it current, [queue] marks drafts `queued` for upload.
 * Sent orders older than [KEEP_DAYS] days are purged on [refreshStatuses].
 *
 * When the partner of an order changes, lines priced with the old partner discount are repriced
 * with the new one; lines with their own discount are left alone.
 */
class OrderRepository(
    internal val context: Context,
    internal val db: AppDatabase,
    private val api: Api,
    private val prefs: Prefs,
) {

    internal val dao = db.orders()

    private val _current = MutableStateFlow(prefs.currentOrder)
    val current: StateFlow<String?> = _current

    /** An order or return the server refused. It stays in [refused] until [refusalSeen] is called. */
    data class Refusal(val uuid: String, val partnerName: String, val reason: String, val isReturn: Boolean)
    private val _refused = MutableStateFlow<List<Refusal>>(emptyList())
    val refused: StateFlow<List<Refusal>> = _refused

    fun refusalSeen(uuid: String) { _refused.value = _refused.value.filterNot { it.uuid == uuid } }

    private suspend fun refuse(order: OrderEntity, reason: String?) {
        dao.upsert(order.copy(state = "failed", error = reason))
        // Any earlier entry for the same uuid is replaced, so the list holds at most one refusal
        // per order. A null reason is stored as null but shown as an empty string.
        _refused.value = _refused.value.filter { it.uuid != order.uuid } +
            Refusal(order.uuid, order.partnerName, reason.orEmpty(), order.kind == "return")
    }

    /** Runs [queue] from outside a coroutine, on a scope of its own that is not tied to any screen. */
    private val background = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )
    /**
     * SupervisorJob keeps one failed queue run from cancelling the others on this scope.
     */
    fun queueInBackground(uuids: List<String>) { background.launch { queue(uuids) } }

    fun setCurrent(uuid: String?) { prefs.currentOrder = uuid; _current.value = uuid }

    /** Creates a draft order for [partner] and makes it the current one. */
    suspend fun newOrder(partner: PartnerEntity): String {
        // Warm up the location ahead of queueing.
        OrderLocation.warmUp(context)
        val uuid = UUID.randomUUID().toString()
        dao.upsert(
            OrderEntity(
                uuid = uuid,
                partnerId = partner.id,
                partnerName = partner.name,
                partnerDiscount = partner.discount,
                createdAt = System.currentTimeMillis(),
            )
        )
        setCurrent(uuid)
        return uuid
    }

    /**
     * A return is a separate draft: it does not touch the current order. [kind] tells it apart in
     * the table. The partner discount is not applied to returns.
     */
    suspend fun newReturn(partner: PartnerEntity): String {
        OrderLocation.warmUp(context)
        val uuid = UUID.randomUUID().toString()
        dao.upsert(
            OrderEntity(
                uuid = uuid, partnerId = partner.id, partnerName = partner.name, partnerDiscount = 0.0,
                createdAt = System.currentTimeMillis(), kind = "return",
            )
        )
        return uuid
    }

    /**
     * Sets how many of the items delivered on the document to return, at most what is left of them.
     * Zero or less removes the line — that is how a return is deselected.
     */
    suspend fun setReturnLine(uuid: String, item: ReturnableItem, quant: Double) {
        if (quant <= 0.0) { dao.deleteLine(uuid, item.itemId); return }
        val existing = dao.line(uuid, item.itemId)
        // The barcode is kept from the existing line, else taken from the catalogue.
        val barcode = existing?.barcode ?: db.catalog().itemNow(item.itemId)?.barcode.orEmpty()
        // The quantity is capped at item.left. With no discount, price equals basePrice, so
        // returns are never discounted.
        val line = OrderLineEntity(
            orderUuid = uuid, itemId = item.itemId, name = item.name, barcode = barcode,
            vat = existing?.vat ?: db.catalog().itemNow(item.itemId)?.vat ?: 0, quant = quant.coerceAtMost(item.left),
            basePrice = item.price, discount = 0.0, price = item.price,
            addedAt = existing?.addedAt ?: System.currentTimeMillis(),
            maxQuant = item.left,
        )
        dao.upsertLine(line)
    }

    /** Swap the partner on an order. Lines that carry the old partner discount are repriced with the
     *  new one; lines with a discount of their own are not touched. */
    suspend fun setPartner(uuid: String, partner: PartnerEntity) {
        db.withTransaction {
            val order = dao.orderNow(uuid) ?: return@withTransaction
            // Runs before the order row is updated, because it compares each line against the old
            // partner discount. The comparison is exact, so a line whose own discount happens to
            // equal the old partner discount is repriced too.
            dao.linesNow(uuid).filter { it.discount == order.partnerDiscount }.forEach { line ->
                dao.upsertLine(
                    line.copy(discount = partner.discount, price = priced(line.basePrice, partner.discount))
                )
            }
            // Done in the same transaction as the repricing, so the lines and the order header
            // never disagree about the partner.
            dao.upsert(
                order.copy(
                    partnerId = partner.id, partnerName = partner.name, partnerDiscount = partner.discount,
                )
            )
        }
    }

    /** Sets the quantity of an item in the order within one transaction; see [setQuantityNow]. */
    suspend fun setQuantity(uuid: String, itemId: Int, quant: Double): String? =
        db.withTransaction { setQuantityNow(uuid, itemId, quant) }

    suspend fun setLineDiscount(uuid: String, itemId: Int, discount: Double) {
        val line = dao.line(uuid, itemId) ?: return
        // Out-of-range values are clamped, so 150 becomes 100 and the price becomes 0.
        val d = discount.coerceIn(0.0, 100.0)
        dao.upsertLine(line.copy(discount = d, price = priced(line.basePrice, d)))
    }

    /** Sets the comment of one line, cut to 100 characters. */
    suspend fun setLineComment(uuid: String, itemId: Int, comment: String) {
        val line = dao.line(uuid, itemId) ?: return
        dao.upsertLine(line.copy(comment = comment.take(100)))
    }

    /** A comment tied to the entire order, in contrast to the one per item. */
    suspend fun setComment(uuid: String, comment: String) {
        val order = dao.orderNow(uuid) ?: return
        dao.upsert(order.copy(comment = comment.take(300)))
    }

    suspend fun deleteLine(uuid: String, itemId: Int) { dao.deleteLine(uuid, itemId) }

    suspend fun deleteOrder(uuid: String) = deleteOrders(listOf(uuid))

    /** Deletes the orders in one transaction.
     *
     *  The current order is cleared if it was among them. */
    suspend fun deleteOrders(uuids: List<String>) {
        db.withTransaction { deleteOrdersInTransaction(uuids) }
        // Runs only after the transaction commits. If the deletion throws, the current order is
        // kept.
        if (uuids.any { it == _current.value })
            setCurrent(null)
    }

    private suspend fun deleteOrdersInTransaction(uuids: List<String>) {
        // All deletes share one transaction, so a failure leaves neither lines nor orders
        // removed.
        deleteOrdersInRepository(this, uuids)
    }

    /**
     * Marks the given orders as queued for upload and schedules sending.
     *
     * Only drafts and failed orders with lines go. Orders flagged as over credit and orders that
     * fail the partner rules stay where they are. The current order is cleared if it went.
     *
     * Returns how many went.
     */
    suspend fun queue(uuids: List<String>): Int {
        val excluded = dao.overCreditNow().toSet()

        // Unknown uuids are dropped, and queued or sent orders are skipped, so queueing the same
        // order twice does nothing the second time.
        val candidates = uuids.mapNotNull { dao.orderNow(it) }
            .filter { it.state == "draft" || it.state == "failed" }
            .filter { dao.linesNow(it.uuid).isNotEmpty() }
            .filterNot { it.uuid in excluded }
            // Orders are checked against the partner rules; returns and orders of unknown partners
            // go as they are.
            .filter { o ->
                if (o.kind != "order") return@filter true
                val partner = db.catalog().partnerNow(o.partnerId) ?: return@filter true
                // Passes only when check returns null. stopOnOverdue counts as false when there is
                // no user.
                OrderRules.check(partner, dao.groupsNow(o.uuid), prefs.user?.stopOnOverdue == true) == null
            }
        if (candidates.isEmpty()) return 0

        // One location for the whole batch.
        val loc = OrderLocation.current(context)
        // Every order in the batch gets the same filledAt.
        val at = System.currentTimeMillis()

        db.withTransaction { queueInTransaction(candidates, at, loc) }

        // Done after the transaction commits, so the worker only sees orders that are already
        // queued.
        if (candidates.any { it.uuid == _current.value }) setCurrent(null)
        SendOrdersWorker.enqueue(context)
        return candidates.size
    }

    private suspend fun queueInTransaction(candidates: List<OrderEntity>, at: Long, loc: String?) {
        for (o in candidates) {
            dao.upsert(o.copy(state = "queued", filledAt = at, coordinates = loc))
        }
    }

    suspend fun queue(uuid: String) = queue(listOf(uuid))

    /** Reopen the order as a draft. An order becomes the current one again; a return does not.
     *
     *  A "sent" one is not reopened. */
    suspend fun reopen(uuid: String) {
        val order = dao.orderNow(uuid) ?: return
        // A sent order is never reopened. Reopening clears the refusal reason, and a return does
        // not become current.
        if (order.state == "sent") return
        dao.upsert(order.copy(state = "draft", error = null))
        if (order.kind == "order") setCurrent(uuid)
    }

    /** Sends everything that is queued.
     *
     *  A 400 is a final refusal: the order is marked "failed" with the reason. Other errors are
     *  thrown to the caller. Returns how many were sent. */
    suspend fun sendQueued(): Int {
        var sent = 0
        // Works on the list of queued orders as it was when the call started.
        for (o in dao.withState("queued")) {
            val lines = dao.linesNow(o.uuid)
            // Formatted as ISO-8601 with the device zone's offset. Null if the order was never
            // queued.
            val date = o.filledAt?.let { OffsetDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()).toString() }
            // Blank comments are sent as null, and so are zero discounts below.
            val comment = o.comment?.takeIf { it.isNotBlank() }
            try {
                if (o.kind == "return") {
                    val r = api.sendReturn(
                        ReturnDto(
                            uuid = o.uuid, partnerId = o.partnerId, comment = comment,
                            filledAt = date, coordinates = o.coordinates,
                            lines = lines.map { ReturnLineDto(itemId = it.itemId, quant = it.quant) },
                        )
                    )
                    // Returns never touch the local stock or the partner's waiting sum.
                    dao.upsert(o.copy(state = "sent", sentAt = System.currentTimeMillis(), orderId = r.orderId, ordnum = r.ordnum, error = null))
                } else {
                    val r = api.sendOrder(
                        OrderDto(
                            uuid = o.uuid, partnerId = o.partnerId, comment = comment, filledAt = date, coordinates = o.coordinates,
                            lines = lines.map { OrderLineDto(itemId = it.itemId, quant = it.quant, price = it.price, discount = it.discount.takeIf { d -> d > 0.0 }, comment = it.comment?.takeIf { c -> c.isNotBlank() }) },
                        )
                    )
                    // On a duplicate the server already had the order, so the local follow-up is skipped.
                    if (!r.duplicate) db.withTransaction { sendQueuedInTransaction(lines, o) }
                    dao.upsert(o.copy(state = "sent", sentAt = System.currentTimeMillis(), orderId = r.orderId, ordnum = r.ordnum, error = null))
                }
                sent++
            } catch (e: ApiException) {
                // Any status other than 400 leaves the loop. Orders sent before it stay "sent" and
                // the rest stay "queued" for the next run.
                if (e.status != 400) throw e
                // The order becomes "failed", which queue accepts again after it is edited or
                // reopened.
                refuse(o, e.message)
            }
        }
        return sent
    }

    private suspend fun sendQueuedInTransaction(lines: List<OrderLineEntity>, order: OrderEntity) {
        reserveSentOrder(this, lines, order)
    }

    /**
     * Fetches the server status of pending orders in chunks of 500 and stores it, then purges sent
     * orders older than [KEEP_DAYS] days.
     */
    suspend fun refreshStatuses() {
        // 1,201 pending uuids become three requests of 500, 500 and 201.
        for (chunk in dao.pendingStatus().chunked(500)) {
            for (s in api.orderStatus(chunk)) {
                // Orders that are no longer on the device are skipped.
                val o = dao.orderNow(s.uuid) ?: continue
                // A null ordnum from the server keeps the local one.
                dao.upsert(o.copy(serverState = s.state, ordnum = s.ordnum ?: o.ordnum))
            }
        }
        // With KEEP_DAYS = 60 the cutoff is 60 × 86,400,000 = 5,184,000,000 ms back. The L suffix
        // keeps this in Long, since the product exceeds Int.
        dao.purgeSent(System.currentTimeMillis() - KEEP_DAYS * 86_400_000L)
    }

    /**
     * Creates a new order for [partner] with the given items and quantities. Prices are taken anew;
     * the old prices and discounts are ignored. Returns the new order's uuid and how many items
     * were dropped.
     */
    suspend fun repeat(partner: PartnerEntity, items: List<Pair<Int, Double>>): Pair<String, Int> {
        val uuid = newOrder(partner)

        val added = db.withTransaction { repeatInTransaction(items, uuid, partner) }
        return uuid to (items.size - added)
    }

    private suspend fun repeatInTransaction(items: List<Pair<Int, Double>>, uuid: String, partner: PartnerEntity): Int {
        var added = 0
        val now = System.currentTimeMillis()
        for ((itemId, quant) in items) {
            // Items missing from the catalogue are skipped and not counted, so the returned count
            // can be smaller than items.size.
            val item = db.catalog().itemNow(itemId) ?: continue
            dao.upsertLine(
                OrderLineEntity(
                    orderUuid = uuid, itemId = itemId, name = item.name, barcode = item.barcode,
                    vat = item.vat, quant = quant,
                    basePrice = item.price, discount = partner.discount,
                    price = priced(item.price, partner.discount),
                    addedAt = now,
                )
            )
            added++
        }
        return added
    }

    /** Repeat an order that is on the device, from its local lines.
     *  Null — the order or its partner is not on the device. */
    suspend fun repeatLocal(orderUuid: String): Pair<String, Int>? {
        val o = dao.orderNow(orderUuid) ?: return null
        val partner = db.catalog().partnerNow(o.partnerId) ?: return null
        val lines = dao.linesNow(orderUuid)
        return repeat(partner, lines.map { it.itemId to it.quant })
    }

    companion object {
        /** Sent orders older than this many days are purged. */
        const val KEEP_DAYS = 60

        internal const val STOCK_BLOCK = 200

        /** A price with a discount, rounded to 3 decimals. */
        fun priced(base: Double, discount: Double): Double =
            (base * (1 - discount / 100) * 1000).roundToLong() / 1000.0
    }
}
