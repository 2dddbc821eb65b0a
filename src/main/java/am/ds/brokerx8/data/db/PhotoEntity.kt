package am.ds.brokerx8.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Link between an item and its loaded image. */
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey val itemId: Int, // item id
    val version: String,         // image version
    val block: Int               // data block
)
