package am.ds.brokerx8.data.db

/** Плоская строка для списка: позиция + остаток/резерв + ключ фото (из LEFT JOIN) */
data class CatalogItem(
    val id: Int,
    val name: String,
    val barcode: String,
    val grp: String,
    val subgroup: String,
    val price: Double,
    val quant: Double?,      // null если остатков по позиции нет
    val reserved: Double?,   // null если остатков по позиции нет
    val photo: String?,      // `version` из photos (ключ фото); null — записи фото нет
)
