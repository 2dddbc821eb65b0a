package am.ds.brokerx8.data

import am.ds.brokerx8.data.db.PartnerEntity
import am.ds.brokerx8.data.net.OverdueRow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object OrderRules {
    sealed class Problem {
        /** The partner has overdue debt ([count] documents, [amount]) for [group]. */
        data class Overdue(val group: String?, val count: Int, val amount: Double) : Problem()

        /** The order mixes [termGroup], which has partner terms, with other groups. */
        data class Mixed(val termGroup: String, val groups: List<String>) : Problem()
    }

    /**
     * Unknown fields in the stored JSON are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val termsSerializer: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())
    private val overdueSerializer: KSerializer<List<OverdueRow>> = ListSerializer(OverdueRow.serializer())

    /**
     * Null and empty terms are both stored as an empty string, which terms() reads back as an
     * empty map.
     */
    fun encodeTerms(terms: Map<String, Int>?): String =
        if (terms.isNullOrEmpty()) "" else json.encodeToString(termsSerializer, terms)

    fun encodeOverdue(overdue: List<OverdueRow>?): String =
        if (overdue.isNullOrEmpty()) "" else json.encodeToString(overdueSerializer, overdue)

    /**
     * Malformed stored JSON gives an empty map instead of throwing, so the partner counts as
     * having no terms.
     */
    fun terms(partner: PartnerEntity): Map<String, Int> =
        if (partner.terms.isBlank()) emptyMap() else runCatching { json.decodeFromString(termsSerializer, partner.terms) }.getOrDefault(emptyMap())

    fun overdue(partner: PartnerEntity): List<OverdueRow> =
        if (partner.overdue.isBlank()) emptyList() else runCatching { json.decodeFromString(overdueSerializer, partner.overdue) }.getOrDefault(emptyList())

    /**
     * Checks the order's [groups] against the partner's terms and overdue debt.
     * Returns the problem found, or null when there is none.
     *
     * A group with partner terms mixed with other groups gives [Problem.Mixed].
     * Otherwise overdue debt for that group gives [Problem.Overdue]; when no group
     * has terms, the partner's general overdue row ("*") counts only with [stopOnOverdue].
     */
    fun check(partner: PartnerEntity, groups: Collection<String>, stopOnOverdue: Boolean): Problem? {
        if (groups.isEmpty()) return null
        val termGroups = terms(partner).takeIf { it.isNotEmpty() }?.keys
            ?.map { it.lowercase() }?.toSet()
        // Groups differing only in case count once, so "Food" and "food" alone never give Mixed.
        val distinctGroups = groups.distinctBy { it.lowercase() }
        val clash = termGroups?.let { registered -> distinctGroups.firstOrNull { registered.contains(it.lowercase()) } }
        // A single group with terms is not a mix; it goes on to the overdue check.
        if (clash != null && distinctGroups.size > 1) return Problem.Mixed(clash, distinctGroups)

        val rows = overdue(partner)
        val row = when {
            clash != null -> rows.firstOrNull { it.group.equals(clash, true) }
            // The general "*" row must match exactly, while a group row matches ignoring case.
            stopOnOverdue -> rows.firstOrNull { it.group == "*" }
            else          -> null
        }
        return row?.let { Problem.Overdue(clash, it.count, it.amount) }
    }

    /**
     * Adding [group] to an order that already holds [existing] must not mix a group
     * with partner terms with other groups. Returns the first group already on the
     * order when [group] would conflict with it, null when it fits.
     */
    fun mixConflict(partner: PartnerEntity, existing: Collection<String>, group: String): String? {
        if (existing.isEmpty()) return null
        // A group already on the order never conflicts, whatever its terms.
        if (existing.any { it.equals(group, true) }) return null
        val termGroups = terms(partner).takeIf { it.isNotEmpty() }?.keys
            ?.map { it.lowercase() }?.toSet() ?: return null
        // Only a conflict when the new group or one already on the order has terms.
        if (termGroups.contains(group.lowercase()) || existing.any { termGroups.contains(it.lowercase()) }) {
            // The group reported is the first one on the order, not necessarily the one with
            // terms.
            return existing.first()
        }
        return null
    }
}
