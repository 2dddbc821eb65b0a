/*
 * Maps a list index to the key of the item at that index; an index outside items throws.
 */
package am.ds.brokerx8.ui

internal class PaymentsItemKey(
	val key: (Any?) -> Any?,
	val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
