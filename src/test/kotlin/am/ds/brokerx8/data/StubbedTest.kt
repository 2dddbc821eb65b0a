/*
 * Base class for tests that need the app talking to BrokerServer and a WorkManager they control.
 * Each test instance starts its own server. setUp stores that server's QR configuration as the
 * app's server and installs a WorkManagerImpl with no schedulers, so enqueued work waits until a
 * test calls runSendWorker. tearDown stops the server, closes the database and removes the
 * WorkManager.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.net.LoginRequest
import am.ds.brokerx8.data.net.LoginResponse
import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.stubs.BrokerServer
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app set up for the broker stand-in, with a WorkManager that runs nothing by itself. */
@RunWith(RobolectricTestRunner::class)
abstract class StubbedTest {
    protected val app: BrokerApp = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh server.
     */
    protected val server = BrokerServer().start()
    private lateinit var work: WorkManagerImpl

    @Before fun setUp() {
        // The server's setup QR JSON is decoded straight into prefs, so the client is configured
        // with that server's addresses and pin.
        app.prefs.server = Json.decodeFromString(ServerConfig.serializer(), server.qrConfig)
        val cfg = Configuration.Builder().build()
        val ex = WorkManagerTaskExecutor(cfg.taskExecutor)
        // The last argument asks for an in-memory database, so work records do not outlive the
        // test.
        val db = WorkDatabase.create(app, ex.serialTaskExecutor, cfg.clock, true)
        // The empty scheduler list leaves enqueued work in ENQUEUED.
        work = WorkManagerImpl(app, cfg, ex, db, emptyList(), Processor(app, cfg, ex, db), Trackers(app, ex))
        // setDelegate makes WorkManager.getInstance return this instance, for app code and tests
        // alike.
        WorkManagerImpl.setDelegate(work)
    }

    @After fun tearDown() {
        server.shutdown()
        app.db.close()
        // Clearing the delegate lets the next test install its own.
        WorkManagerImpl.setDelegate(null)
    }

    /** Signs in as the login screen does. */
    protected suspend fun login(user: String = "anna", password: String = "anna123"): LoginResponse =
        app.api.login(LoginRequest(user, password, Device.id(app), Device.name, "1.0.1"))
            .also { app.prefs.token = it.token; app.prefs.user = it.user }

    /** One run of the send worker, as WorkManager would start it. */
    protected fun runSendWorker(): ListenableWorker.Result = runBlocking {
        // A random work id, empty input, no tags and attempt 0 describe a first run with no
        // arguments.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            work.configuration.executor, Dispatchers.Default, work.workTaskExecutor, work.configuration.workerFactory,
            WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
        )
        // doWork is called directly inside runBlocking, so the result is the worker's own return
        // value.
        SendOrdersWorker(app, params).doWork()
    }
}
