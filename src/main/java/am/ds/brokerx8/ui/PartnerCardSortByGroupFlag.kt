/*
 * Orders rows whose group is "*" after all others, since false sorts before true.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.net.OverdueRow

internal class PartnerCardSortByGroupFlag : Comparator<OverdueRow> {
	override fun compare(
		a: OverdueRow,
		b: OverdueRow,
	): Int = compareValues(a.group == "*", b.group == "*")
}
