/*
 * Carries one sync result for a dataset: changed blocks of T, plus removed entries as integers.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse<T>(
    val dataset: String,
    val blockSize: Int,
    val totalBlocks: Int,
    val totalRows: Int,
    val serverTimeUtc: String,
    val changed: List<SyncBlock<T>>,
    val removed: List<Int>,
)
