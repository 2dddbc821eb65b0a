/*
 * Holds ready-made composable slot contents for the home screen: icons and localized texts for its
 * actions, new-order button, search field and order basket. Strings and theme colors are looked up
 * each time a lambda runs. So they follow the current locale and theme even though each lambda
 * object is created only once.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Non-capturing `@Composable` lambdas used by [HomeScreen], held as singletons
 * so the same instance is reused across recompositions.
 */
internal object HomeScreenSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda and
     * eraseConfirmLabel can be passed directly as button content.
     */
    val yesLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.yes)) }
    /**
     * The theme's error color and bold weight are read when the lambda composes, so the erase
     * confirmation stands out and still tracks theme changes.
     */
    val eraseConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.home_erase_confirm),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike the decorative icons further down, these three set a localized content description,
     * which accessibility services read out.
     */
    val columnsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ViewColumn, contentDescription = stringResource(R.string.home_columns))
    }
    val syncIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.home_sync))
    }
    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.home_more))
    }

    val settingsTitle: @Composable () -> Unit = { Text(stringResource(R.string.settings_title)) }
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it;
     * the other null-description icons below behave the same way.
     */
    val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, contentDescription = null) }

    val eraseLabel: @Composable () -> Unit = { Text(stringResource(R.string.home_erase)) }
    val deleteSweepIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteSweep, contentDescription = null) }

    val logoutLabel: @Composable () -> Unit = { Text(stringResource(R.string.home_logout)) }
    /**
     * The auto-mirrored icon is flipped in right-to-left layouts.
     */
    val logoutIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) }

    // New-order button content
    val addIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Add, contentDescription = null) }
    val orderNewLabel: @Composable () -> Unit = { Text(stringResource(R.string.order_new)) }

    // Search field
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }
    /**
     * Uses the same Close glyph as basketCloseIcon, but each has its own description string.
     */
    val clearSearchIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.home_clear_search)) }
    val searchLabel: @Composable () -> Unit = { Text(stringResource(R.string.home_search)) }

    // Order basket
    val onlyInOrderLabel: @Composable () -> Unit = { Text(stringResource(R.string.home_only_in_order)) }
    val basketCloseIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.basket_close)) }
}
