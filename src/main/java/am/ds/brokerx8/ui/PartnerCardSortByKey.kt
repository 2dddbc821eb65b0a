package am.ds.brokerx8.ui

/**
 * Orders entries by string key ascending; the EntryMap value never affects order.
 */
internal class PartnerCardSortByKey<EntryMap> : Comparator<MutableMap.MutableEntry<String, EntryMap>> {
	override fun compare(
		a: MutableMap.MutableEntry<String, EntryMap>,
		b: MutableMap.MutableEntry<String, EntryMap>,
	): Int = compareValues(a.key, b.key)
}
