/*
 * Adapts a per-item span function to the index-based signature a lazy grid uses, passing the span
 * scope through unchanged.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.CatalogItem
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemsSpan(
  private val span: (LazyGridItemSpanScope, CatalogItem) -> GridItemSpan,
  private val items: List<CatalogItem>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The index must lie within items.
   */
  override fun invoke(scope: LazyGridItemSpanScope,
      index: Int): GridItemSpan = span(scope, items[index])
}
