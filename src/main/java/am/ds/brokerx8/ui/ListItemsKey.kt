/*
 * Turns a per-item key function into one that takes an index into items.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.CatalogItem

internal class ListItemsKey(
  private val key: (CatalogItem) -> Any,
  private val items: List<CatalogItem>,
): (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
