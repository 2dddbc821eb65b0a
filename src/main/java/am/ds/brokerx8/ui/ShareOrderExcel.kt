/*
 * Builds an Excel file for one order and its current lines, then hands that file to
 * OrderExcel.share.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.OrderExcel
import am.ds.brokerx8.data.db.OrderEntity
import am.ds.brokerx8.data.db.OrderLineEntity
import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareOrderExcel(
    context: Context,
    app: BrokerApp,
    current: OrderEntity,
    lines: State<List<OrderLineEntity>>
) {
    // Reading lines.value, looking up codes and writing the file all run on the IO dispatcher;
    // sharing runs afterwards on the caller's context.
    val file = withContext(Dispatchers.IO) {
        val entries = listOf(current to lines.value)
        OrderExcel.write(app, entries, app.prefs.currencyRate, OrderExcel.codes(app.db, entries))
    }
    OrderExcel.share(context, file)
}
