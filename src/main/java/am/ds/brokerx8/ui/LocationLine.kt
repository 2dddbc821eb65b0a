/*
 * Shows one location line in one of two modes. The non-interactive mode only displays a location
 * string passed in. The interactive mode holds a LocationStatus in state, seeds it once, and
 * refreshes it every five seconds from OrderLocation.status, calling OrderLocation.warmUp while
 * the fix is missing or stale. The status chooses the text, the colours and an optional button.
 * The button either requests permission, with the result written back into the same state, or
 * opens the system location settings.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import am.ds.brokerx8.data.LocationStatus
import am.ds.brokerx8.data.OrderLocation
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Shows the device location status. When interactive, it polls the status and offers
// actions to grant the location permission or to open the location settings.
@Composable
internal fun LocationLine(interactive: Boolean, location: String?) {
    // The context reads the status, starts the settings screens and keys the remembered callbacks.
    val context = LocalContext.current
    // The non-interactive line only shows the given location. It never polls, requests permission
    // or offers actions.
    if (!interactive) {
        // The primary tint marks a recorded location.
        val tint = if (location.isNullOrBlank()) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.primary
        }
        Row(
            Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint
            )
            // A null or blank location shows the not-recorded text, with the muted tint chosen
            // above.
            val text = location.takeIf { !it.isNullOrBlank() } ?: stringResource(R.string.location_not_recorded)
            Text(
                text,
                modifier = Modifier.padding(start = 4.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Because of this return, the non-interactive line creates no state, launcher or effect.
        return
    }

    // The first status is read synchronously so the line has a value before the polling loop's
    // first pass.
    val status = remember { mutableStateOf(OrderLocation.status(context)) }
    // Fine access re-reads the status. Coarse-only access is shown as searching without a re-read.
    // If neither is granted, the app's details settings screen opens so the user can grant access
    // there.
    val onResult: (Map<String, Boolean>) -> Unit = remember(context) {
        {
            // A key missing from the result map compares as null, so the == true check treats it
            // as denied.
            val hasFine = it[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val hasCoarse = it[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            when {
                hasFine -> status.value = OrderLocation.status(context)
                hasCoarse -> status.value = LocationStatus.Searching
                else -> context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            }
        }
    }
    // It is registered up front so the grant button below can launch it, and its result goes to
    // onResult.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult
    )
    // Refreshes the status every 5 seconds and warms up the location source
    // while there is no fix or the last one is older than a minute.
    LaunchedEffect(Unit) {
        // Runs until the line leaves composition. The effect is then cancelled at the delay, so
        // the loop needs no exit condition.
        while (true) {
            // Each pass overwrites whatever the permission callback set, so a Searching value from
            // coarse-only access lasts at most until the next poll, within five seconds.
            status.value = OrderLocation.status(context)
            val cur = status.value
            // Warms up when there is no fix, or when the fix is over a minute old. For example, a
            // Ready fix with ageMs 59_999 skips the warm-up, and one with 60_001 triggers it.
            if (cur is LocationStatus.Ready && cur.ageMs > 60_000L) {
                // Either branch only calls warmUp. The status is read again on the next pass, not
                // straight after warming up.
                OrderLocation.warmUp(context)
            } else if (cur !is LocationStatus.Ready) {
                OrderLocation.warmUp(context)
            }
            delay(5_000)
        }
    }
    // The text and ready are derived again on every recomposition. ready is true only for Ready,
    // and it drives the icon and text colours below.
    val (text, ready) = when (val s = status.value) {
        // This when has no else branch, so every status case must appear here for it to compile.
        LocationStatus.NoPermission -> stringResource(R.string.location_no_permission) to false
        LocationStatus.Off -> stringResource(R.string.location_off) to false
        LocationStatus.Searching -> stringResource(R.string.location_searching) to false
        is LocationStatus.Ready -> {
            // Age is shown in whole minutes, truncated, so 125_000 ms shows as 2. A null accuracy
            // adds an empty string instead of the accuracy text.
            stringResource(R.string.location_ready, (s.ageMs / 60_000).toInt(), s.accuracyM?.let { stringResource(R.string.location_accuracy, it) } ?: "") to true
        }
    }
    Row(
        Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Every status other than Ready, Searching included, draws the icon in the error colour.
        Icon(
            Icons.Default.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
        // The weight keeps any action button at the end of the row.
        Text(
            text,
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
            color = if (ready) {
                // The normal surface colour is used only while a fix is ready.
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.error
            },
            style = MaterialTheme.typography.bodySmall
        )
        // Only NoPermission and Off offer an action. Searching and Ready show text alone.
        when (status.value) {
            LocationStatus.NoPermission -> {
                // remember(launcher) keeps the same click lambda across polls. Asking for fine and
                // coarse together lets onResult see whichever one the user grants.
                TextButton(onClick = remember(launcher) {
                    {
                        launcher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                }) {
                    Text(stringResource(R.string.location_grant))
                }
            }
            LocationStatus.Off -> {
                // Once the user turns location on and comes back, the change appears after the
                // next poll, since nothing here re-reads the status directly.
                TextButton(onClick = remember(context) {
                    {
                        context.startActivity(
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        )
                    }
                }) {
                    // The button text comes from a string resource, like the grant button above.
                    Text(stringResource(R.string.location_settings))
                }
            }
            else -> {}
        }
    }
}
