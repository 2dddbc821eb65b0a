/*
 * Renders the device registration screen from a caller-owned RegResult and loading flag and
 * reports button presses back through callbacks without holding state of its own. A status line is
 * chosen from the result, and the device name and id are shown under it. Below them come either a
 * progress spinner or the action buttons. The change-server control sits outside that switch and
 * stays visible in every state.
 */
package am.ds.brokerx8.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.reg.RegResult
import am.ds.brokerx8.data.reg.RegStatus

/**
 * Экран регистрации устройства: статус регистрации и действия
 * [onRegister] (регистрация), [onCheck] (перечитать статус) и
 * [onChangeServer] (сменить сервер).
 */
@Composable
fun RegistrationScreen(
    result: RegResult?,
    loading: Boolean,
    onRegister: () -> Unit,
    onCheck: () -> Unit,
    onChangeServer: () -> Unit,
) {
    // The context is read only to build the device id line below.
    val context = LocalContext.current
    val statusText = when {
        // Статус ещё не получен — просто ждём.
        result == null -> stringResource(R.string.reg_checking)
        // The branches are tried in order: Pending with created must come before plain Pending, or
        // the "created" text would never be chosen.
        result.status == RegStatus.Accepted -> stringResource(R.string.reg_accepted)
        result.status == RegStatus.Pending && result.created ->
            stringResource(R.string.reg_pending_created)
        // Any status not matched above falls to the else branch, whose text includes the error, or
        // nothing when error is null.
        result.status == RegStatus.Pending -> stringResource(R.string.reg_pending)
        // Статус Unknown — ниже показывается кнопка регистрации.
        result.status == RegStatus.Unknown -> stringResource(R.string.reg_unknown)
        else -> stringResource(R.string.reg_no_answer, result.error.orEmpty())
    }
    // A Box is used so the change-server button can be pinned to the bottom over the centred
    // column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Text(stringResource(R.string.reg_title), style = MaterialTheme.typography.headlineSmall)
            Text(
                statusText,
                modifier = Modifier.widthIn(max = 480.dp),
            )
            // The device is shown as its name and id joined by a middle dot.
            Text(
                stringResource(R.string.reg_device, "${Device.name} · ${Device.id(context)}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // While loading, both the register and check buttons are removed, so neither can be
            // pressed until the caller clears the flag.
            if (loading) {
                CircularProgressIndicator()
            } else {
                // Кнопка регистрации видна ТОЛЬКО при статусе Unknown.
                if (result?.status == RegStatus.Unknown) {
                    Button(
                        onClick = onRegister,
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 480.dp)
                    ) { Text("Add Registration") }
                }
                // The check button is shown whenever not loading, even before any result exists.
                OutlinedButton(
                    onClick = onCheck,
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 480.dp)
                ) { Text("Check status") }
            }
        }
        // «Change server» у дна экрана.
        ChangeServerButton(onChangeServer, Modifier.align(Alignment.BottomCenter).padding(8.dp))
    }
}
