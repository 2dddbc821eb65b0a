package am.ds.brokerx8.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Order stored on the device.
 *
 * [state] holds one of the [OrderState] values and defaults to [OrderState.DRAFT].
 * [kind] holds one of the [OrderKind] values and defaults to [OrderKind.ORDER].
 */
@Entity(tableName = "orders")
data class OrderEntity(
    @PrimaryKey val uuid: String,
    val partnerId: Int,
    val partnerName: String,
    val partnerDiscount: Double,
    val comment: String = "",
    val createdAt: Long,
    val filledAt: Long? = null,
    val coordinates: String? = null,
    val state: String = OrderState.DRAFT,
    val sentAt: Long? = null,
    val orderId: Int? = null,
    val ordnum: String? = null,
    val serverState: String? = null,
    val error: String? = null,
    val kind: String = OrderKind.ORDER,
)
