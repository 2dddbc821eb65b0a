/*
 * Shows a login form, sends the typed credentials to the server through the app's API, and on
 * success stores the returned token and user before calling onLoggedIn. All form state lives in
 * remembered MutableState objects owned by LoginScreen, which passes them to submit. Both the
 * password field's Done key and the button call submit, which runs the request in the screen's
 * coroutine scope. While a request runs, busy blocks a second one, and any failure is turned into
 * text shown under the button.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.net.ApiException
import am.ds.brokerx8.data.net.LoginRequest
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    notice: Int?,
    onLoggedIn: () -> Unit,
    onChangeServer: () -> Unit
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application class is BrokerApp; api, prefs and
    // updater are all reached through it.
    val app = context.applicationContext as BrokerApp
    // This scope is cancelled when LoginScreen leaves composition, and a login request still
    // running in it is cancelled with it.
    val scope = rememberCoroutineScope()

    // Prefilled with the stored user's login, or empty when no user is stored; the password always
    // starts empty.
    val login = remember { mutableStateOf(app.prefs.user?.login ?: "") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The resource id is resolved once, on first composition. A later change of
    // notice does not replace this text.
    val error = remember { mutableStateOf(notice?.let { context.getString(it) }) }

    // The Box lets ChangeServerButton sit over the bottom edge, and imePadding shrinks the area
    // above the keyboard so the centred form stays visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
    ) {
        Text(text = stringResource(R.string.login_title), style = MaterialTheme.typography.headlineSmall)

        OutlinedTextField(
            value = login.value,
            onValueChange = { login.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp),
            singleLine = true,
            label = { Text(text = stringResource(R.string.login_login_prompt)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp),
            singleLine = true,
            label = { Text(text = stringResource(R.string.login_password_prompt)) },
            trailingIcon = {
                IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                    Icon(
                        imageVector =
                            if (passwordVisible.value) Icons.Filled.VisibilityOff
                            else Icons.Filled.Visibility,
                        contentDescription = stringResource(
                            if (passwordVisible.value) R.string.login_hide_password
                            else R.string.login_show_password
                        )
                    )
                }
            },
            visualTransformation = if (passwordVisible.value)
                VisualTransformation.None else PasswordVisualTransformation(),
            // the IME Done submits the form
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = {
                submit(scope, login, password, busy, error, app, context, onLoggedIn)
            })
        )

        // While busy, the button is replaced by a spinner. The Done key stays active, so submit
        // must check busy itself.
        if (busy.value) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = { submit(scope, login, password, busy, error, app, context, onLoggedIn) },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
            ) {
                Text(text = stringResource(R.string.login_enter))
            }
        }

        // Holds either the initial notice or the last failure; submit clears it at the start of
        // each attempt.
        error.value?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error)
        }
    }
    // Placed outside the Column and aligned in the Box, so it stays at the bottom however the form
    // is centred.
    ChangeServerButton(
        onConfirm = onChangeServer,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(8.dp)
    )
    }
}

private fun submit(
    scope: CoroutineScope,
    login: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    app: BrokerApp,
    context: Context,
    onLoggedIn: () -> Unit
) {
    // Returns silently, with no message, when the login is blank (for example "   "), the password
    // is empty, or a request is already running. A password made only of spaces still passes.
    if (login.value.isBlank() || password.value.isEmpty() || busy.value) return
    // busy is set before launch, so a second tap in the same frame hits the guard above.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // The login is trimmed but the password is sent exactly as typed.
            val session = app.api.login(
                LoginRequest(
                    login = login.value.trim(),
                    password = password.value,
                    deviceId = Device.id(context),
                    deviceName = Device.name,
                    appVersion = app.updater.installedVersionName
                )
            )
            // Token and user are saved before onLoggedIn, so the next screen can read them from
            // prefs.
            app.prefs.token = session.token
            app.prefs.user = session.user
            onLoggedIn()
        } catch (e: ApiException) {
            // Maps the status: 401 means wrong credentials, 429 means too many attempts. Any other
            // status shows the exception message inside the generic detail text.
            error.value = when (e.status) {
                401 -> context.getString(R.string.login_wrong)
                429 -> context.getString(R.string.login_too_many)
                else -> context.getString(R.string.error_detail, e.message)
            }
        } catch (e: Exception) {
            // Any other exception, such as a network failure, is reported as no connection.
            error.value = context.getString(R.string.no_connection)
        } finally {
            // Runs after both success and failure, so the button always comes back.
            busy.value = false
        }
    }
}
