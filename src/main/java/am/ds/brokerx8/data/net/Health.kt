/*
 * Serializable health report; schema defaults to false when the payload omits it.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val status: String,
    val version: String,
    val database: Boolean,
    val schema: Boolean = false
)
