package am.ds.brokerx8

import am.ds.brokerx8.data.OrderRepository
import am.ds.brokerx8.data.PaymentRepository
import am.ds.brokerx8.data.Prefs
import am.ds.brokerx8.data.SyncRepository
import am.ds.brokerx8.data.Updater
import am.ds.brokerx8.data.db.AppDatabase
import am.ds.brokerx8.data.net.Api
import am.ds.brokerx8.data.reg.RegClient

import android.app.Application

import androidx.work.Configuration

import kotlinx.coroutines.flow.MutableStateFlow

class BrokerApp : Application(), Configuration.Provider {
    /**
     * Each dependency is built on first access and then shared for the app's lifetime, so sync,
     * orders and payments pull in api, db and prefs only when first used.
     */
    val prefs   by lazy { Prefs(this) }
    val api     by lazy { Api(prefs) }
    val db      by lazy { AppDatabase.open(this) }
    val reg     by lazy { RegClient(this) }
    val sync     by lazy { SyncRepository(this, api, db, prefs) }
    val orders   by lazy { OrderRepository(this, db, api, prefs) }
    val payments by lazy { PaymentRepository(this, db, api) }
    val updater  by lazy { Updater(this, prefs) }

    val allowUpdate = MutableStateFlow(false)
    /** Mirrors an in-progress sync so keep-awake can release when it finishes. */
    val syncRunning = MutableStateFlow(false)

    /** WorkManager starts on first use with this configuration (the manifest has no startup provider). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
