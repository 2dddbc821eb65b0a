package am.ds.brokerx8.data.db

import androidx.room.Entity

/** Synchronized block hash per dataset. */
@Entity(tableName = "sync_blocks", primaryKeys = ["dataset", "number"])
data class SyncBlockEntity(
    val dataset: String,
    val number: Int,
    val hash: String
)
