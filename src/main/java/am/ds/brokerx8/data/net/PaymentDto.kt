/*
 * Serializable payment record for a partner; the comment may be omitted and becomes null.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PaymentDto(

    val uuid :      String,
    val partnerId : Int,
    val amount :    Double,
    val comment:    String? = null
)
