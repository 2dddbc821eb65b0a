package am.ds.brokerx8.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Group label stored for a uuid. */
@Entity(tableName = "order_groups")
data class OrderGroup(
    @PrimaryKey val uuid: String,
    val grp: String,
)
