package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.OrderExcel

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the Excel report for the given orders off the main thread and opens
// the system share sheet.
internal class ShareOrdersAction(
    private val context: Context,
    private val app: BrokerApp,
    private val uuids: List<String>
) {
    suspend operator fun invoke() {
        // Database reads and file writing stay on the IO dispatcher; only the finished file comes
        // back.
        val file = withContext(Dispatchers.IO) {
            val dao = app.db.orders()
            // Orders that are gone by read time are dropped, so the report can hold fewer orders
            // than uuids.
            val snapshots = uuids.mapNotNull { uuid ->
                dao.orderNow(uuid)?.let { it to dao.linesNow(uuid) }
            }
            OrderExcel.write(
                app, snapshots, app.prefs.currencyRate,
                OrderExcel.codes(app.db, snapshots)
            )
        }
        // Runs back on the caller's dispatcher once the IO block has returned.
        OrderExcel.share(context, file)
    }
}
