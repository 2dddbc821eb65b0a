/*
 * Drives top-level navigation by holding the current screen, the latest registration result, a
 * busy flag and a login notice as state flows. At startup, a missing saved server leads to setup;
 * otherwise a registration check chooses registration, login or home. Reaching home schedules the
 * sync worker and, when allowed, an update check. Setup can be opened from any screen and
 * cancelled back to it.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.SendOrdersWorker
import am.ds.brokerx8.data.SyncWorker
import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.data.reg.RegResult

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as BrokerApp

    private val _screen = MutableStateFlow<Screen>(Screen.Loading)
    val screen: StateFlow<Screen> = _screen

    private val _reg = MutableStateFlow<RegResult?>(null)
    val reg: StateFlow<RegResult?> = _reg

    private val _regBusy = MutableStateFlow(false)
    val regBusy: StateFlow<Boolean> = _regBusy

    /** Contextual message for the login screen. */
    private val _loginNotice = MutableStateFlow<Int?>(null)
    val loginNotice: StateFlow<Int?> = _loginNotice

    init {
        viewModelScope.launch {
            val server = app.prefs.server
            if (server == null) _screen.value = Screen.Setup
            else checkRegistration(register = false)
        }
    }

    /** Runs the registration check and picks the screen from its result. */
    fun checkRegistration(register: Boolean) {
        viewModelScope.launch {
            _regBusy.value = true
            val result = app.reg.check(register, info())
            _reg.value = result
            _regBusy.value = false

            // Order matters: a refused registration wins over a missing token, so an unregistered
            // device never reaches login.
            _screen.value = when {
                !result.allowed -> Screen.Registration
                app.prefs.token == null -> Screen.Login
                else -> Screen.Home
            }

            // Reset on every check, so updates stay blocked while offline even if the server
            // allowed them earlier.
            app.allowUpdate.value = result.online && result.allowUpdate
            if (_screen.value == Screen.Home) {
                SyncWorker.schedule(app, app.prefs.syncIntervalMin)
                if (app.allowUpdate.value) {
                    launch {
                        app.updater.check(manual = true)
                    }
                }
            }
        }
    }

    /** Saves a new server config, resetting server-scoped state when its pin changes. */
    fun onServerScanned(config: ServerConfig, workingUrl: Int) {
        viewModelScope.launch {
            val prev = app.prefs.server
            // Only a changed pin on an existing config wipes the session, the last sync time and
            // every database table; a first setup keeps them.
            if (prev != null && prev.pin != config.pin) {
                app.prefs.signOut()
                app.prefs.lastSync = 0L
                // Room's clearAllTables blocks and may not run on the main thread.
                withContext(Dispatchers.IO) { app.db.clearAllTables() }
            }
            app.prefs.server = config
            app.prefs.activeUrl = workingUrl
            // Cleared so that a later cancel cannot go back to a screen tied to the old server.
            _setupReturn.value = null
            checkRegistration(register = false)
        }
    }

    fun onLoggedIn() {
        _loginNotice.value = null
        _screen.value = Screen.Home
        SendOrdersWorker.enqueue(app)
        SyncWorker.schedule(app, app.prefs.syncIntervalMin)
    }

    fun onSessionExpired(notice: Int) {
        app.prefs.signOut()
        _loginNotice.value = notice
        _screen.value = Screen.Login
    }

    fun logout() {
        viewModelScope.launch {
            // A failed server logout is ignored, so the local sign-out still happens.
            runCatching { app.api.logout() }
            app.prefs.signOut()
            _screen.value = Screen.Login
        }
    }

    fun changeServer() {
        // Remembered so that cancelSetup can return to this screen.
        _setupReturn.value = _screen.value
        _screen.value = Screen.Setup
    }

    private val _setupReturn = MutableStateFlow<Screen?>(null)
    val setupReturn: StateFlow<Screen?> = _setupReturn

    fun cancelSetup() {
        // With no remembered screen, as when setup opened at startup, cancelling leaves setup
        // showing.
        _setupReturn.value?.let { _screen.value = it }
        _setupReturn.value = null
    }

    /** Device name, shortened to fit beside the device id, followed by the id. */
    private fun info(): String {
        val id = Device.id(app)
        // Example: a 16-character id leaves 33 characters for the name, so the result has at most
        // 50 characters. Empty parts are dropped, so a blank name gives just the id.
        return listOf(Device.name.take(49 - id.length).trim(), id).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
