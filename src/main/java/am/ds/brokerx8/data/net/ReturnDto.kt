/*
 * Serializable return for one partner with its item lines; comment, filledAt and coordinates
 * default to null when absent.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ReturnDto(
    val uuid: String,
    val partnerId: Int,
    val comment: String? = null,
    val filledAt: String? = null,
    val coordinates: String? = null,
    val lines: List<ReturnLineDto>,
)
