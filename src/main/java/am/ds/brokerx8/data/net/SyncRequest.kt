/*
 * Serializable request whose only content is a string-to-string map serialized under the key
 * blocks.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    val blocks: Map<String, String>
)
