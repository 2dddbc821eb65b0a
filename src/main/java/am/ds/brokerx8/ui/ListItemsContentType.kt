package am.ds.brokerx8.ui

internal class ListItemsContentType(
  private val contentType: (am.ds.brokerx8.data.db.CatalogItem) -> kotlin.Any?,
  private val items: kotlin.collections.List<am.ds.brokerx8.data.db.CatalogItem>,
): (kotlin.Int) -> kotlin.Any? {
  /**
   * Index-based content type; matching types let Compose reuse item compositions.
   */
  override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
