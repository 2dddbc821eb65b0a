/*
 * Holds the orders screen's title, icons and button labels as composable lambdas in a singleton,
 * ready to pass into slots such as top bars, icon buttons and button content. Each val is created
 * once, so every caller gets the same lambda instance. The text is still looked up through
 * stringResource each time the lambda composes, so it follows the current configuration.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

object OrdersScreenComposables {
    val titleLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.orders_title))
    }
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.cancel)
        )
    }
    val doneAllIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Filled.DoneAll,
            contentDescription = stringResource(R.string.orders_select_unsent)
        )
    }
    val shareIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Share,
            contentDescription = stringResource(R.string.excel_export)
        )
    }
    /**
     * A null contentDescription makes accessibility services skip this icon, so any spoken meaning
     * has to come from nearby text or labels.
     */
    val sendIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = null
        )
    }
    val deleteIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = stringResource(R.string.order_delete)
        )
    }
    val addIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }
    val newOrderTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.order_new))
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
     * passed directly as a button's content.
     */
    val sendButtonTextLambda: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.order_send))
    }
    val cancelButtonTextLambda: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * Unlike the other labels, this one is bold and takes the theme's error color, so it follows
     * the active color scheme.
     */
    val deleteButtonTextLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(R.string.order_delete),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Shows the same text as cancelButtonTextLambda, but it is a separate instance.
     */
    val cancelDialogButtonTextLambda: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }
}
