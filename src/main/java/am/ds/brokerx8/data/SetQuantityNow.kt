package am.ds.brokerx8.data

import am.ds.brokerx8.R
import am.ds.brokerx8.data.db.OrderLineEntity

/**
 * Sets the quantity of [itemId] on order [uuid]. A quantity of zero or less removes
 * the line. An existing line is updated, capped at its max quantity when it has one.
 * Otherwise a new line is added.
 *
 * Returns the localized conflict message when the item's term group can't be mixed
 * with the groups already on the order (see [OrderRules.mixConflict]), null otherwise.
 */
suspend fun OrderRepository.setQuantityNow(
    uuid: String,
    itemId: Int,
    quant: Double,
): String? {
    // Zero or a negative quantity only deletes the line, so removal never runs the mix check.
    if (quant <= 0) {
        dao.deleteLine(uuid, itemId)
        return null
    }
    val current = dao.line(uuid, itemId)
    // An existing line skips the mix check because its group is already on the order.
    if (current != null) {
        // A maxQuant of zero or less means no cap; with maxQuant 10, a request for 12 stores 10.
        val capped = if (current.maxQuant > 0) quant.coerceAtMost(current.maxQuant) else quant
        dao.upsertLine(current.copy(quant = capped))
        return null
    }

    // A missing order or catalog item adds nothing and reports no conflict.
    val order = dao.orderNow(uuid) ?: return null
    val item = db.catalog().itemNow(itemId) ?: return null
    val partner = db.catalog().partnerNow(order.partnerId)
    // The order's groups are only needed when the partner is known.
    val conflict = partner?.let { OrderRules.mixConflict(it, dao.groupsNow(uuid), item.grp) }
    // An unknown partner has no terms, so any group may be added.
    if (conflict != null) {
        return context.getString(R.string.terms_mixed_add, conflict, item.grp)
    }

    dao.upsertLine(
        OrderLineEntity(
            orderUuid = uuid,
            itemId = item.id,
            name = item.name,
            barcode = item.barcode,
            vat = item.vat,
            basePrice = item.price,
            discount = order.partnerDiscount,
            price = OrderRepository.priced(item.price, order.partnerDiscount),
            quant = quant,
            addedAt = System.currentTimeMillis(),
        ),
    )
    return null
}
