package am.ds.brokerx8.data.db

/** Полные сведения о позиции */
data class ItemDetail(
    val id: Int,
    val name: String,
    val barcode: String,
    val groupCode: String,
    val grp: String,
    val subgroup: String,
    val price: Double,
    val priceRet: Double,
    val vat: Int,
    val unit: String,
    val adgCode: String,
    val quant: Double?,
    val reserved: Double?,
    val photo: String?,   // `version` фото или null
)
