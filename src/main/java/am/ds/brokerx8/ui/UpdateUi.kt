/*
 * Shows the app's update status and lets the user check for and install an update, driven by the
 * updater's state flow on the application object. Both composables collect that state and react to
 * its UpdateState variants: UpdateSection shows inline status with check and install buttons, and
 * UpdateOffer shows a dialog only while an update is Available. Both install through installOrAsk,
 * which installs at once when permitted and otherwise opens the permission screen. The application
 * context must be a BrokerApp, or the casts throw.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.UpdateState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.io.File

/** Install now when allowed, otherwise send the user to "allow from this source". */
private fun installOrAsk(app: BrokerApp, apk: File, onAllowNeeded: () -> Unit) {
    // Install is attempted only when canInstall reports permission; otherwise the APK is left in
    // place.
    if (app.updater.canInstall()) app.updater.install(apk)
    else {
        app.updater.openInstallPermission()
        // Nothing retries the install after the permission screen, so the callback lets the caller
        // tell the user to press install again.
        onAllowNeeded()
    }
}

/** Installed version plus check and install controls. */
@Composable
fun UpdateSection() {
    val app = LocalContext.current.applicationContext as BrokerApp
    val scope = rememberCoroutineScope()
    val state by app.updater.state.collectAsStateWithLifecycle()
    val allowed by app.allowUpdate.collectAsStateWithLifecycle()
    // Plain remember, so the permission hint is lost when this section leaves composition or the
    // activity is recreated.
    var awaitingPermission by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.update_installed, app.updater.installedVersionName, app.updater.installedVersionCode),
            style = MaterialTheme.typography.bodyMedium,
        )
        when (val s = state) {
            UpdateState.Checking -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
            is UpdateState.Downloading -> {
                // Bytes are integer-divided by 1024 before the floating divide, so 1,572,864 bytes
                // becomes 1536 and then 1.5 MB.
                Text(
                    stringResource(R.string.update_downloading, s.received / 1024L / 1024.0, s.total / 1024L / 1024.0),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Guarding total > 0 avoids division by zero when the size is unknown, leaving the
                // bar empty; 3 of 4 bytes gives 0.75.
                LinearProgressIndicator(
                    progress = { if (s.total > 0) s.received.toFloat() / s.total else 0f },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )
            }
            UpdateState.UpToDate -> Text(
                stringResource(R.string.update_up_to_date),
                style = MaterialTheme.typography.bodySmall,
            )
            UpdateState.NotAllowed -> Text(
                stringResource(R.string.update_not_allowed),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            is UpdateState.Failed -> Text(
                stringResource(R.string.update_failed, s.message),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            is UpdateState.Available -> Text(
                stringResource(R.string.update_available, s.versionName),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Idle adds no status line, only the installed version above.
            UpdateState.Idle -> {}
        }

        if (awaitingPermission) {
            Text(
                stringResource(R.string.update_allow_then_install),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled during Checking and Downloading so a second check cannot start over a
            // running one; the coroutine belongs to this composition's scope and is cancelled when
            // it leaves.
            OutlinedButton(
                onClick = { scope.launch { app.updater.check(manual = true) } },
                enabled = state !is UpdateState.Checking && state !is UpdateState.Downloading,
            ) { Text(stringResource(R.string.update_check)) }

            // The install button appears only for Available, and it installs the file held by that
            // state.
            val avail = state as? UpdateState.Available
            if (avail != null) {
                Button(
                    onClick = { installOrAsk(app, avail.file) { awaitingPermission = true } },
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text(stringResource(R.string.update_install, avail.versionName)) }
            }
        }
    }
}

/** Dialog offering to install a downloaded update, until dismissed. */
@Composable
fun UpdateOffer() {
    val app = LocalContext.current.applicationContext as BrokerApp
    val state by app.updater.state.collectAsStateWithLifecycle()
    // Saveable, so a dismissal survives recreation; nothing sets it back to false, so a later
    // Available does not reopen the dialog.
    var dismissed by rememberSaveable { mutableStateOf(false) }

    // Returns before any dialog for every state but Available.
    val avail = state as? UpdateState.Available ?: return
    if (dismissed) return
    // Confirm marks the dialog dismissed before installing, so it closes even when permission is
    // missing; its empty callback shows no hint, unlike UpdateSection.
    AlertDialog(
        onDismissRequest = { dismissed = true },
        confirmButton = {
            TextButton(onClick = {
                dismissed = true
                installOrAsk(app, avail.file) {}
            }) { Text(stringResource(R.string.update_install, avail.versionName)) }
        },
        dismissButton = {
            TextButton(onClick = { dismissed = true }) { Text(stringResource(R.string.update_dismiss)) }
        },
        title = { Text(stringResource(R.string.update_offer_title)) },
        text = { Text(stringResource(R.string.update_offer_text, avail.versionName, app.updater.installedVersionName)) },
    )
}
