/*
 * Key function that returns null for every item, whatever its value.
 */
package am.ds.brokerx8.ui

internal object GridItemsDefaultKey: (Any) -> Nothing? {
  override fun invoke(item: Any): Nothing? = null
}
