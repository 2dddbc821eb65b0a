/*
 * Carries one sync's result counts and whether photos wait for Wi-Fi.
 */
package am.ds.brokerx8.data

data class SyncSummary(
    val changedBlocks: Int,
    val items: Int,
    val partners: Int,
    val photosDownloaded: Int,
    val photosWaitForWifi: Boolean,
)
