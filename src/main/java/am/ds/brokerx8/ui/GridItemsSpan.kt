package am.ds.brokerx8.ui

internal class GridItemsSpan(
  private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, am.ds.brokerx8.data.db.CatalogItem) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
  private val items: kotlin.collections.List<am.ds.brokerx8.data.db.CatalogItem>,
): (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, kotlin.Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
  /**
   * Adapts an item-based span function to Compose's index-based form; an index outside items
   * throws IndexOutOfBoundsException.
   */
  override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
      index: kotlin.Int): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
