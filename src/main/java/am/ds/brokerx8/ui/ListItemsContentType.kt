/*
 * Adapts a per-item content-type function to the index-based form a lazy list expects.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.CatalogItem

internal class ListItemsContentType(
  private val contentType: (CatalogItem) -> Any?,
  private val items: List<CatalogItem>,
): (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
