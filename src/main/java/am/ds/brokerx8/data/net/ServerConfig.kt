/*
 * Serializable config holding urls and pin; v falls back to 1 when the decoded input omits it.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val v: Int = 1,
    val urls: List<String>,
    val pin: String
)
