package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/** One photo of the photos dataset: the item and the version of its picture. */
@Serializable
data class PhotoRow(
    val itemId: Int,
    val version: String
)
