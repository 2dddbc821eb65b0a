package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.net.ServerConfig
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import am.ds.brokerx8.R
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Lenient decoder: keys in the QR payload that ServerConfig doesn't declare are skipped instead of
 * failing the decode, so only missing or mistyped fields make a scan count as bad.
 */
private val QrJson = Json { ignoreUnknownKeys = true }

/**
 * Provisioning screen: scans a QR code carrying a [ServerConfig] with the camera,
 * tests the connection and hands the config and the index of the address that answered to onDone.
 */
@Composable
fun SetupScreen(
    onDone: (ServerConfig, workingUrl: Int) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The cast requires the application object to be BrokerApp, whose api is used below to test
    // the scanned config.
    val app = context.applicationContext as BrokerApp
    val scope = rememberCoroutineScope()
    var scanning by remember { mutableStateOf(false) }
    var testing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The messages are resolved here, during composition, because stringResource is composable and
    // can't be called from onScanned or the coroutine.
    val badQr = stringResource(R.string.setup_bad_qr)
    val cameraDenied = stringResource(R.string.setup_camera_denied)
    val dbDown = stringResource(R.string.setup_db_down)
    val noConnection = stringResource(R.string.no_connection)

    fun onScanned(payload: String) {
        // The scanner is closed first, so whatever happens next is shown on the main column and
        // not over the camera.
        scanning = false
        // Any decode exception becomes null, so malformed JSON and a missing field both end in the
        // same bad-QR branch.
        val config = runCatching { QrJson.decodeFromString<ServerConfig>(payload) }.getOrNull()
        // A config needs at least one address and a pin starting with "sha256/"; a pin of "abc",
        // for example, is rejected before any network call.
        if (config == null || config.urls.isEmpty() || !config.pin.startsWith("sha256/")) {
            error = badQr
            return
        }
        // While testing is true, the spinner replaces the scan button and both back handlers stay
        // disabled, until finally clears it.
        testing = true
        error = null
        scope.launch {
            try {
                // The result of test is split into the index of the address that answered and its
                // health; any exception it throws goes to the catch below.
                val (workingUrl, health) = app.api.test(config)
                // A server that answers but reports its database down is not accepted; the user
                // sees dbDown and can scan again.
                if (health.database) onDone(config, workingUrl)
                else error = dbDown
            } catch (e: Exception) {
                // If the exception has no message, orEmpty gives an empty string and trim removes
                // the space left after noConnection.
                error = "$noConnection ${e.message.orEmpty()}".trim()
            } finally {
                // Runs after success, failure and database-down alike, so the scan button comes
                // back in every case.
                testing = false
            }
        }
    }

    // The launcher is registered during composition; a denied permission shows cameraDenied
    // instead of opening the scanner.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning = true else error = cameraDenied
    }

    // Back leaves an in-progress scan first; otherwise it goes to onBack, if given.
    BackHandler(enabled = scanning) { scanning = false }
    // Off while testing, so back can't leave mid-test; when both handlers are off, back falls
    // through to handlers outside this screen.
    BackHandler(enabled = !scanning && !testing && onBack != null) { onBack?.invoke() }

    // While scanning, the scanner fills the screen and the early return skips the main column
    // entirely.
    if (scanning) {
        Box(modifier = Modifier.fillMaxSize()) {
            // onScanned is passed by reference as the callback that receives the decoded QR text.
            QrScanner(::onScanned, modifier = Modifier.fillMaxSize())
            OutlinedButton(
                onClick = { scanning = false },
                modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp),
            ) { Text(stringResource(R.string.cancel)) }
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.setup_text),
            modifier = Modifier.widthIn(max = 480.dp),
        )
        if (testing) {
            CircularProgressIndicator()
            Text(stringResource(R.string.setup_testing))
        } else {
            // Clears the last error, then opens the scanner at once if camera permission is
            // already held, or else asks through the launcher, whose callback sets scanning.
            Button(
                onClick = {
                    error = null
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    if (granted) scanning = true else permission.launch(Manifest.permission.CAMERA)
                },
                modifier = Modifier.fillMaxWidth().widthIn(max = 480.dp),
            ) { Text(stringResource(R.string.setup_scan)) }
        }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Cancel is hidden during a test, matching the disabled back handler.
        if (onBack != null && !testing) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().widthIn(max = 480.dp),
            ) { Text(stringResource(R.string.cancel)) }
        }
    }
}
