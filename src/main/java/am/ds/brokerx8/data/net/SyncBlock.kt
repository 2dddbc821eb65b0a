/*
 * Serializable generic block that pairs a number and a hash string with a list of rows of any
 * type.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncBlock<T>(
    val number: Int,
    val hash: String,
    val rows: List<T>
)
