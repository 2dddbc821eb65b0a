package am.ds.brokerx8.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Payment to a partner. */
@Entity(tableName = "payments")
data class PaymentEntity(
    @PrimaryKey val uuid: String,   // unique payment UUID
    val partnerId: Int,             // partner id
    val partnerName: String,        // partner name stored with the payment
    val amount: Double,             // payment amount
    val comment: String = "",       // payment comment
    val createdAt: Long,            // creation time
    val state: String = PaymentState.QUEUED,
    val sentAt: Long? = null,       // send time
    val orders: String? = null,     // related orders
    val error: String? = null       // error text
)
