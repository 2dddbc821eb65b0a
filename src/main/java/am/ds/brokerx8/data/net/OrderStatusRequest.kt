/*
 * Request body holding a list of uuids, serializable with kotlinx.serialization.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusRequest(
    val uuids: List<String>
)
