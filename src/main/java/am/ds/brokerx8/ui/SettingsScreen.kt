/*
 * Renders the settings screen as one scrolling column of radio groups, tappable rows, dialogs and
 * read-only info. Sync interval, screen-on time and quick steps are held in local Compose state
 * seeded from app.prefs, and each click writes the same value to the state and to prefs. Choosing
 * a sync interval also calls SyncWorker.schedule. The photos-over-Wi-Fi flag and the currency rate
 * come from HomeViewModel flows and change only through vm calls. Two booleans open the
 * quick-steps and rate dialogs, which are drawn after the Scaffold and clear their own flag
 * whenever they return.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.R
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.Prefs
import am.ds.brokerx8.data.SyncWorker
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.net.URI

// настройки
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: HomeViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as BrokerApp
    val photosWifiOnly by vm.photosWifiOnly.collectAsStateWithLifecycle()
    val currencyRate by vm.currencyRate.collectAsStateWithLifecycle()
    // remember has no key, so prefs are read only on first composition. After that, the click
    // handlers below keep the local state and prefs in step, and the UI never re-reads prefs.
    var interval by remember { mutableIntStateOf(app.prefs.syncIntervalMin) }
    var screenOn by remember { mutableIntStateOf(app.prefs.screenOnMin) }
    var rateDialog by remember { mutableStateOf(false) }
    var quickDialog by remember { mutableStateOf(false) }
    var quickSteps by remember { mutableStateOf(app.prefs.quickSteps) }
    // системная кнопка назад делает то же, что и кнопка в topbar
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { settingsAppBarTitle() },
                navigationIcon = { IconButton(onClick = onBack) { settingsBackIcon() } },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
        ) {
            Section(stringResource(R.string.settings_auto_sync))
            val m = stringResource(R.string.settings_minutes)
            val h = stringResource(R.string.settings_hours)
            // Zero means off. Every value of 60 or more is a whole number of hours, so the integer
            // division loses nothing. For example, 15 shows as "15 <minutes>" and 120 / 60 = 2
            // shows as "2 <hours>".
            listOf(0, 15, 30, 60, 120, 240).forEach { mins ->
                val label = when {
                    mins == 0 -> stringResource(R.string.settings_off)
                    mins < 60 -> "$mins $m"
                    else -> "${mins / 60} $h"
                }
                // An option is selected only when it equals the stored interval exactly. If prefs
                // hold a value not in this list, no radio is selected. The click updates the UI
                // state, persists the value, then reschedules the worker with that same number of
                // minutes, including 0.
                Choice(label, interval == mins) {
                    interval = mins
                    app.prefs.syncIntervalMin = mins
                    SyncWorker.schedule(app, mins)
                }
            }
            Hint(stringResource(R.string.settings_auto_sync_hint))

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Section(stringResource(R.string.settings_screen_on))
            // Zero comes last and is labelled "always" instead of a minute count. This screen only
            // stores the choice in prefs.
            listOf(1, 5, 10, 0).forEach { mins ->
                val label = if (mins == 0) stringResource(R.string.settings_always) else "$mins $m"
                Choice(label, screenOn == mins) {
                    screenOn = mins
                    app.prefs.screenOnMin = mins
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            // The row click and the Switch both call togglePhotosWifiOnly, so tapping anywhere on
            // the row flips the flag. The switch just mirrors the collected flow value.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vm.togglePhotosWifiOnly() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(stringResource(R.string.home_photos_wifi_only), modifier = Modifier.weight(1f))
                Switch(checked = photosWifiOnly, onCheckedChange = { vm.togglePhotosWifiOnly() })
            }
            // текущий курс валюты - если не задан (не больше нуля), показываем settings_off
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { rateDialog = true }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(stringResource(R.string.currency_rate_menu), modifier = Modifier.weight(1f))
                Text(
                    if (currencyRate > 0.0) money(currencyRate) else stringResource(R.string.settings_off),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Tapping the row only raises quickDialog. The list itself changes when the dialog
            // returns.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { quickDialog = true }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(stringResource(R.string.settings_quick_steps), modifier = Modifier.weight(1f))
                // Each step gets a plus sign and a two-space separator, so [1, 5, 10] shows as "+1
                // +5  +10".
                Text(quickSteps.joinToString("  ") { "+$it" }, color = MaterialTheme.colorScheme.primary)
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Section(stringResource(R.string.update_section))
            UpdateSection()

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Section(stringResource(R.string.settings_about))
            val hosts = app.prefs.server?.urls?.joinToString(", ") { authorityOf(it) }
            Info(stringResource(R.string.settings_version), app.updater.installedVersionName)
            Info(stringResource(R.string.login_login), app.prefs.user?.login ?: "-")
            Info(stringResource(R.string.settings_server), hosts ?: "-")
            Info(stringResource(R.string.settings_device), "${Device.name} · ${Device.id(context)}")
        }
    }
    // The dialog is prefilled with the steps joined by ", " and accepts at most 40 characters.
    if (quickDialog) {
        TextDialog(
            stringResource(R.string.settings_quick_steps_title),
            quickSteps.joinToString(", "),
            maxLength = 40,
        ) { text ->
            quickDialog = false
            // Null text means the dialog was dismissed, and the current steps stay unchanged. Text
            // that parseQuickSteps rejects (null) does not keep the old list. It resets both the
            // UI state and prefs to DEFAULT_QUICK_STEPS.
            if (text != null) {
                quickSteps = Prefs.parseQuickSteps(text) ?: Prefs.DEFAULT_QUICK_STEPS
                app.prefs.quickSteps = quickSteps
            }
        }
    }
    if (rateDialog) {
        // The dialog starts from the current rate. A null result closes it without a change, and
        // any other value goes to the view model, which feeds currencyRate back to this screen.
        CurrencyRateDialog(currencyRate) { rate -> rateDialog = false; if (rate != null) vm.setCurrencyRate(rate) }
    }
}

@Composable
private fun settingsAppBarTitle() = Text(stringResource(R.string.settings_title))

@Composable
private fun settingsBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))

/**
 * This is the section heading style: small title text in the primary color, with extra top padding
 * to separate it from the divider above.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
    )
}

/**
 * This is secondary explanatory text shown under a group, in a muted color.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/**
 * The whole row is one selectable element with the radio-button role. Taps anywhere on it run
 * onClick, and accessibility services read it as a single radio item.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        // onClick is null so that the row's selectable modifier is the only tap handler. Without
        // this the button would have its own separate click target.
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(start = 12.dp))
    }
}

/**
 * This is a read-only label/value pair. The label takes 40% of the width and the value 60%.
 */
@Composable
private fun Info(label: String, value: String) {
    // Top alignment keeps the label level with the first line when a long value, such as several
    // hosts, wraps.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Text(label, modifier = Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, modifier = Modifier.weight(0.6f), fontWeight = FontWeight.Medium)
    }
}

// хост:порт из адреса сервера; если адрес не разбирается, показываем его как есть
private fun authorityOf(url: String): CharSequence =
    runCatching { URI(url).authority }.getOrDefault(url)
