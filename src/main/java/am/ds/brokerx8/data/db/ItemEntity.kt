package am.ds.brokerx8.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// Synced item. `search` holds the text used for item lookup.
@Entity(tableName = "items", indices = [Index("search"), Index("groupCode"), Index("barcode")])
data class ItemEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val barcode: String,
    val groupCode: String,
    val grp: String,
    val subgroup: String,
    val price: Double,
    val priceRet: Double,
    val vat: Int,
    val unit: String,
    val search: String,
    val block: Int,
    val adgCode: String = ""
)
