package am.ds.brokerx8.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class ListItemContent(
  private val items: kotlin.collections.List<am.ds.brokerx8.data.db.CatalogItem>,
  private val showStock: kotlin.Boolean,
  private val quantOf: (kotlin.Int) -> kotlin.Double?,
  private val shortOf: (am.ds.brokerx8.data.db.CatalogItem) -> kotlin.Number,
  private val vm: am.ds.brokerx8.ui.HomeViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: kotlin.Int) {
    val item: am.ds.brokerx8.data.db.CatalogItem = items[index]
    // Both callbacks capture item.id, so edits and selection target this row; quantity may be
    // null, and shortOf is converted to Double.
    ListRow(item, showStock, quantOf(item.id), shortOf(item).toDouble(),
        { vm.setQuantity(item.id, it) }, { vm.selected.value = item.id })
    // A divider follows every row, including the last.
    HorizontalDivider()
  }
}
