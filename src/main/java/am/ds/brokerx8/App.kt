/*
 * Builds the activity's Compose UI: App applies BrokerTheme, AppSurface fills the window with a
 * Surface, and AppContent reads MainViewModel's state flows to pick one screen. Navigation is
 * driven by the model: callbacks passed to each screen call back into it, and a change in its
 * screen flow recomposes the when below.
 */
package am.ds.brokerx8

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import am.ds.brokerx8.ui.AppShell
import am.ds.brokerx8.ui.BrokerTheme
import am.ds.brokerx8.ui.LoginScreen
import am.ds.brokerx8.ui.MainViewModel
import am.ds.brokerx8.ui.RegistrationScreen
import am.ds.brokerx8.ui.Screen
import am.ds.brokerx8.ui.SetupScreen

// Composable content of MainActivity

    // Screen content, chosen from the view model's current screen
    @Composable
    internal fun AppContent() {
                // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
                // recomposition reuses the same model rather than creating a new one.
                val model: MainViewModel = viewModel()
                // Each flow is collected only while the lifecycle is at least STARTED, and all are
                // read before the when, so every branch sees current values.
                val screen by model.screen.collectAsStateWithLifecycle()
                val regState by model.reg.collectAsStateWithLifecycle()
                val regBusy by model.regBusy.collectAsStateWithLifecycle()
                val loginNotice by model.loginNotice.collectAsStateWithLifecycle()
                val setupReturn by model.setupReturn.collectAsStateWithLifecycle()

                when (screen) {
                    // Loading takes no callbacks, so it is left only when the model changes the
                    // screen flow.
                    Screen.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }

                    Screen.Setup -> Box(Modifier.safeDrawingPadding()) {
                        // A back action is offered only when setupReturn holds a value; otherwise
                        // null is passed and SetupScreen gets none.
                        SetupScreen(
                            onDone = model::onServerScanned,
                            onBack = if (setupReturn != null) model::cancelSetup else null
                        )
                    }

                    // Unlike the other screens, Home is not wrapped in safeDrawingPadding; session
                    // expiry hands the model a string resource id.
                    Screen.Home -> AppShell(
                        onLogout = model::logout,
                        onSessionExpired = { model.onSessionExpired(R.string.home_session_expired) }
                    )

                    Screen.Registration -> Box(Modifier.safeDrawingPadding()) {
                        // Register and check both call checkRegistration and differ only in the
                        // flag: true files the request, false re-reads it.
                        RegistrationScreen(
                            result = regState,
                            loading = regBusy,
                            onRegister = { model.checkRegistration(true) },
                            onCheck = { model.checkRegistration(false) },
                            onChangeServer = model::changeServer
                        )
                    }

                    Screen.Login -> Box(Modifier.safeDrawingPadding()) {
                        // Login and Registration share the same changeServer callback.
                        LoginScreen(
                            notice = loginNotice,
                            onLoggedIn = model::onLoggedIn,
                            onChangeServer = model::changeServer
                        )
                    }
                }
         }

    // Full-size surface hosting the screen content
    @Composable
    internal fun AppSurface() {
                Surface(modifier = Modifier.fillMaxSize(), content = { AppContent() })
         }

    // Themed root of the activity content
    @Composable
    fun App() {
                BrokerTheme { AppSurface() }
         }
