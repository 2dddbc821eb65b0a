/*
 * Maps a list index to the content type of the item at that index; an index outside items throws.
 */
package am.ds.brokerx8.ui

internal class PartnerCardContentType(
	val contentType: (Any?) -> Any?,
	val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
