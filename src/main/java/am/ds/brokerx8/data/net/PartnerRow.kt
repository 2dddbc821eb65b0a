/*
 * Describes one partner record that kotlinx.serialization can encode and decode, with money
 * figures, contact details, terms and overdue rows.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

/**
 * Only id and name are required when decoding; every other field has a default, so a missing key
 * yields null or zero.
 */
@Serializable
data class PartnerRow(
    val id: Int,
    val name: String,
    val vatCode: String? = null,
    val discount: Double = 0.0,
    val address: String? = null,
    val phone: String? = null,
    val debt: Double? = null,
    val maxCredit: Double = 0.0,
    val waiting: Double = 0.0,
    val terms: Map<String, Int>? = null,
    val overdue: List<OverdueRow>? = null
)
