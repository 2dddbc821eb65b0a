package am.ds.brokerx8.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A partner cached locally. */
@Entity(tableName = "partners")
data class PartnerEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val vatCode: String?,
    val discount: Double,
    val address: String?,
    val phone: String?,
    val debt: Double?,
    val search: String,
    val block: Int,
    val maxCredit: Double = 0.0,
    val waiting: Double = 0.0,
    val terms: String = "",
    val overdue: String = "",
)
