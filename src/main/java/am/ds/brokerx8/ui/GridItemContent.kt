/*
 * Renders one grid cell by index as a GridCard, sending quantity edits and taps to the view model.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.db.CatalogItem
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class GridItemContent(
  private val items: List<CatalogItem>,
  private val showStock: Boolean,
  private val quantOf: (Int) -> Double?,
  private val shortOf: (CatalogItem) -> Number,
  private val vm: HomeViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val item: CatalogItem = items[index]
    // Quantity is looked up by item id, and a tap stores that id in selected.
    GridCard(item, showStock, quantOf(item.id), shortOf(item).toDouble(),
        { vm.setQuantity(item.id, it) }, { vm.selected.value = item.id })
  }
}
