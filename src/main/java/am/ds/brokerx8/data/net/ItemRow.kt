/*
 * Describes one item row as a serializable data class with name, barcode, grouping, two prices,
 * VAT and unit.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/**
 * Only adgCode has a default, so input without it still decodes, while any other missing field
 * fails decoding.
 */
@Serializable
data class ItemRow(
    val id: Int,
    val name: String,
    val barcode: String,
    val groupCode: String,
    val group: String,
    val subgroup: String,
    val price: Double,
    val priceRet: Double,
    val vat: Int,
    val unit: String,
    val adgCode: String = ""
)
