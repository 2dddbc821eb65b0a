package am.ds.brokerx8.ui

internal class GridItemsKey(
  private val key: (am.ds.brokerx8.data.db.CatalogItem) -> kotlin.Any,
  private val items: kotlin.collections.List<am.ds.brokerx8.data.db.CatalogItem>,
): (kotlin.Int) -> kotlin.Any {
  /**
   * Returns the key of items[index]; the index must be within items.
   */
  override fun invoke(index: kotlin.Int): kotlin.Any = key(items[index])
}
