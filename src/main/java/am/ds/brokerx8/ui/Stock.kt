package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.map

/**
 * Availability of an item from its stock, reserved and unsent quantities; a missing value
 * counts as 0.
 */
fun availability(stock: Double?, reserved: Double?, unsent: Double?): Availability =
    Availability(stock ?: 0.0, unsent ?: 0.0, reserved ?: 0.0)

/**
 * Unsent ordered quantity per item id, collected live from the database.
 */
@Composable
fun rememberUnsent(): Map<Int, Double> {
    val app = LocalContext.current.applicationContext as am.ds.brokerx8.BrokerApp
    // remember keeps one flow across recompositions, so collection is not restarted and reset to
    // empty each time. If several rows share an item id, the last one wins.
    val flow = remember { app.db.orders().unsent().map { rows -> rows.associate { it.itemId to it.quant } } }
    // Collects only while the lifecycle is at least STARTED; until the first emission the map is
    // empty.
    return flow.collectAsStateWithLifecycle(emptyMap()).value
}

/**
 * Shows a stock shortage warning when [short] is positive; with [open] the missing quantity
 * is part of the text.
 */
@Composable
fun StockWarning(short: Double, open: Boolean, modifier: Modifier = Modifier) {
    // Zero or negative shortage renders nothing.
    if (short <= 0) return
    Text(
        if (open) stringResource(R.string.stock_short, qty(short))
        else stringResource(R.string.stock_short_plain),
        modifier = modifier,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}
