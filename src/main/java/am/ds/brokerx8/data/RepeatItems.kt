/*
 * Adds lines to an order from pairs of item id and quantity, pricing each from the current catalog
 * item with the partner's discount. Pairs with a quantity of zero or less are dropped first. Ids
 * not found in the catalog are added to the caller's skipped counter and get no line.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.data.db.OrderLineEntity
import am.ds.brokerx8.data.db.PartnerEntity
import kotlin.jvm.internal.Ref

internal suspend fun repeatItems(
    repository: OrderRepository,
    items: List<Pair<Int, Double>>,
    skipped: Ref.IntRef,
    uuid: String,
    partner: PartnerEntity
) {
    val base = System.currentTimeMillis()
    // The index counts only the pairs that pass the filter, so dropped pairs leave no gaps in
    // addedAt.
    for ((index, pair) in items.filter { it.second > 0.0 }.withIndex()) {
        val (itemId, qty) = pair
        val item = repository.db.catalog().itemNow(itemId)
        if (item == null) {
            skipped.element += 1
            continue
        }
        // addedAt keeps input order: with base 1000, lines get 1000, 1001, 1002.
        repository.dao.upsertLine(
            OrderLineEntity(
                orderUuid = uuid,
                itemId = item.id,
                name = item.name,
                barcode = item.barcode,
                vat = item.vat,
                basePrice = item.price,
                discount = partner.discount,
                price = OrderRepository.priced(item.price, partner.discount),
                quant = qty,
                addedAt = base + index
            )
        )
    }
}
