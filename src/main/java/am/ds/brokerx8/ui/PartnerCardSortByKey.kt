package am.ds.brokerx8.ui

/**
 * Orders entries by string key ascending; the value never affects order.
 */
internal class PartnerCardSortByKey<V> : Comparator<MutableMap.MutableEntry<String, V>> {
	override fun compare(
		a: MutableMap.MutableEntry<String, V>,
		b: MutableMap.MutableEntry<String, V>,
	): Int = compareValues(a.key, b.key)
}
