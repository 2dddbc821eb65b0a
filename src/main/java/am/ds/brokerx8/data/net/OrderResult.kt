/*
 * Serializable order identifiers; when decoded, a missing ordnum becomes null and a missing
 * duplicate becomes false.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OrderResult(
    val uuid: String,
    val orderId: Int,
    val ordnum: String? = null,
    val duplicate: Boolean = false,
)
