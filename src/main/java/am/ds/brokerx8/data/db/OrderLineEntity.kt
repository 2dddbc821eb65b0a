/*
 * Room table of order line items, each row tied to an OrderEntity by its uuid.
 */
package am.ds.brokerx8.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key allows one row per item within an order, and deleting the order deletes its
 * lines; the orderUuid index serves lookups by order.
 */
@Entity(
    tableName = "order_lines",
    primaryKeys = ["orderUuid", "itemId"],
    foreignKeys = [ForeignKey(
        entity = OrderEntity::class,
        parentColumns = ["uuid"],
        childColumns = ["orderUuid"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("orderUuid")],
)
data class OrderLineEntity(
    val orderUuid: String,
    val itemId: Int,
    val name: String,
    val barcode: String,
    val vat: Int,
    val basePrice: Double,
    val discount: Double,
    val price: Double,
    val quant: Double,
    val comment: String = "",
    val addedAt: Long,
    /** Maximum quantity for this line; 0.0 by default. */
    val maxQuant: Double = 0.0,
)
