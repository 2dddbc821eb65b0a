/*
 * Robolectric tests that start MainActivity and drive its Compose screens through server setup by
 * QR scan, the registration gate, changing server, login, logout, session expiry and the
 * keep-screen-on timer. JUnit builds a new instance per test, so each test starts its own
 * BrokerServer and RegServer. setUp clears library statics and points registration at the
 * RegServer, and tearDown closes the activity and both servers. Tests either preset prefs before
 * launch() or reach a state by scanning, then wait on visible text and check prefs, the database
 * or WorkManager.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.MainActivity
import am.ds.brokerx8.R
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.net.LoginRequest
import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.stubs.BrokerServer
import am.ds.brokerx8.stubs.RegServer
import android.Manifest
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Read on every use rather than stored, since Robolectric gives each test a new application.
     */
    private val app: BrokerApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Started while the instance is built, before setUp, so reg.url and broker.url already carry
     * their ports when prefs are written.
     */
    private val broker = BrokerServer().start()
    private val reg = RegServer().start()
    private lateinit var screen: ActivityScenario<MainActivity>

    /**
     * Must come before app.prefs or launch(), so that no cached singleton still refers to an
     * earlier test's application.
     */
    @Before fun setUp() {
        freshStatics()
        app.prefs.regUrl = reg.url
    }
    @After fun tearDown() { screen.close(); broker.shutdown(); reg.shutdown() }

    private fun str(id: Int) = app.getString(id)
    private fun launch() { screen = ActivityScenario.launch(MainActivity::class.java) }
    private fun config(b: BrokerServer) = ServerConfig(urls = listOf(b.url), pin = b.pin)
    /**
     * Polls the semantics tree for up to 15 s and fails the test with a timeout if no node shows
     * text; with substring set, text may be part of a longer string.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Requiring a click action skips titles with the same text; onNode then needs exactly one
     * match, or the click fails.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Taps Scan and feeds the shadow camera one NV21 frame holding [text] as a QR code. */
    private fun scan(text: String) {
        waitText(str(R.string.setup_scan))
        click(str(R.string.setup_scan))
        // Lets the preview be composed before the view tree is searched for it.
        compose.waitForIdle()
        screen.onActivity { a ->
            val camera = find(a.window.decorView)!!.tag as Camera
            val size = camera.parameters.previewSize
            val w = size.width
            // The code is drawn as a square the size of the preview height, in the left part of
            // each row. For a 640×480 preview the frame has 640·480·3/2 = 460800 bytes. Byte 1000
            // is column 1000 % 640 = 360 and row 1000 / 640 = 1, so it takes the module at (360,
            // 1). Columns 480 to 639, and every byte from 307200 on, stay light.
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
            // Luminance 0 for dark modules, 255 (-1) elsewhere; the chroma bytes are not read.
            val frame = ByteArray(w * size.height * 3 / 2) { i ->
                if (i < w * size.height && i % w < size.height && m[i % w, i / w]) 0 else -1
            }
            // Runs the preview callback the app set on the camera, as if the camera had delivered
            // this frame.
            shadowOf(camera).invokePreviewCallback(frame)
        }
    }
    private fun find(v: View): SurfaceView? = v as? SurfaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * performTextReplacement replaces the whole content, so the repeated calls in loginBehindGate
     * do not append to earlier input.
     */
    private fun signIn(login: String, password: String) {
        compose.onNode(hasSetTextAction() and hasText(str(R.string.login_login_prompt))).performTextReplacement(login)
        compose.onNode(hasSetTextAction() and hasText(str(R.string.login_password_prompt))).performTextReplacement(password)
        click(str(R.string.login_enter))
    }

    private fun changeServer() {
        click("Փոխել սերվերը")
        click("Ջնջել")
        waitText(str(R.string.setup_title))
    }

    @Test fun firstStartScansServerThenRegistrationRefuses() {
        launch()
        // Granted after launch but before Scan is tapped, so the permission is in place when the
        // scanner opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scan(broker.qrConfig)
        waitText(str(R.string.reg_unknown))
        assertEquals(config(broker), app.prefs.server)
        compose.onAllNodesWithText(str(R.string.login_title)).assertCountEquals(0)
    }

    @Test fun setupShowsBadQrDatabaseAndConnectionErrors() {
        launch()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scan("not a config")
        waitText(str(R.string.setup_bad_qr))
        // This is the same JSON as a good code, except that the pin lacks its sha256/ prefix, and
        // it must be refused as a bad code. The later scan to localhost:1 also has no v field, yet
        // it gets as far as connecting, so the pin form is what is refused here.
        scan("""{"urls":["${broker.url}"],"pin":"${broker.pin.removePrefix("sha256/")}"}""")
        waitText(str(R.string.setup_bad_qr))
        // With the flag off, /api/health reports status degraded, which setup must show as the
        // database being down.
        broker.database = false
        scan(broker.qrConfig)
        waitText(str(R.string.setup_db_down))
        // Nothing listens on port 1, and the message is matched as a substring because it carries
        // more text.
        scan("""{"urls":["https://localhost:1"],"pin":"${broker.pin}"}""")
        waitText(str(R.string.no_connection), substring = true)
        assertNull(app.prefs.server)
    }

    @Test fun registrationFilesRequestAndGateHolds() {
        app.prefs.server = config(broker)
        launch()
        waitText(str(R.string.reg_unknown))
        click("Add Registration")
        waitText(str(R.string.reg_pending_created))
        click("Check status")
        waitText(str(R.string.reg_pending))
        compose.onNodeWithText(str(R.string.reg_title)).assertExists()
        compose.onAllNodesWithText(str(R.string.login_title)).assertCountEquals(0)
    }

    @Test fun changeServerCancelsBackOrSwitchesAndClears() {
        app.prefs.server = config(broker)
        app.prefs.token = "old"
        app.prefs.lastSync = 5
        val db = app.db.openHelper.writableDatabase
        db.execSQL("INSERT INTO sync_blocks(dataset, number, hash) VALUES (?, ?, ?)", arrayOf<Any>("items", 0, "h"))
        launch()
        waitText(str(R.string.reg_unknown))
        changeServer()
        click(str(R.string.cancel))
        waitText(str(R.string.reg_title))

        // Each BrokerServer makes its own certificate, so this pin differs from broker's and shows
        // which server was saved.
        val other = BrokerServer().start()
        changeServer()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scan(other.qrConfig)
        waitText(str(R.string.reg_unknown))
        // Shut down here because tearDown stops only broker and reg.
        other.shutdown()
        assertEquals(other.pin, app.prefs.server?.pin)
        assertNull(app.prefs.token)
        assertEquals(0L, app.prefs.lastSync)
        db.query("SELECT COUNT(*) FROM sync_blocks").use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }

    @Test fun loginBehindGate() {
        app.prefs.server = config(broker)
        launch()
        var loggedIn = false
        var changed = false
        screen.onActivity { it.setContent { BrokerTheme { Surface { LoginScreen(null, { loggedIn = true }, { changed = true }) } } } }
        fun submit(login: String, password: String, expect: Int?) {
            signIn(login, password)
            if (expect != null) waitText(str(expect)) else compose.waitUntil(15_000) { loggedIn }
        }
        submit("anna", "wrong", R.string.login_wrong)
        submit("anna", "anna123", null)
        assertEquals("anna", app.prefs.user?.login)
        // Three wrong passwords bring ben's failure count to 3. BrokerServer refuses any login
        // once that count is 3, before it checks the password, so the fourth attempt is answered
        // with too many attempts even though its password is right.
        repeat(3) { submit("ben", "wrong", R.string.login_wrong) }
        submit("ben", "ben123", R.string.login_too_many)
        click("Փոխել սերվերը")
        click("Ջնջել")
        assertTrue(changed)
    }

    /** Login and Home as App composes them, with MainViewModel's handlers, started behind the gate. */
    private fun behindGate() {
        screen.onActivity { a ->
            val model = ViewModelProvider(a)[MainViewModel::class.java]
            a.setContent { BrokerTheme { Surface {
                // The test starts in the shell; logout or expiry switches to LoginScreen, and
                // onLoggedIn switches back.
                var home by remember { mutableStateOf(true) }
                val notice by model.loginNotice.collectAsState()
                if (home) AppShell(onLogout = { model.logout(); home = false },
                    onSessionExpired = { model.onSessionExpired(R.string.home_session_expired); home = false })
                else LoginScreen(notice, { model.onLoggedIn(); home = true }, {})
            } } }
        }
    }

    @Test fun logoutReturnsToLogin() {
        app.prefs.server = config(broker)
        val session = runBlocking {
            app.api.login(LoginRequest("anna", "anna123", Device.id(app), Device.name, "1.0.1"))
        }
        app.prefs.token = session.token
        app.prefs.user = session.user
        launch()
        behindGate()
        compose.onNodeWithContentDescription(str(R.string.home_more)).performClick()
        click(str(R.string.home_logout))
        waitText(str(R.string.login_title))
        // Polled, because the test only requires the token to be cleared eventually, not by the
        // time the login screen appears.
        compose.waitUntil(15_000) { app.prefs.token == null }
        assertNull(app.prefs.user)
    }

    @Test fun expiredSessionShowsLoginThenSigningInAgainSyncsHome() {
        app.prefs.server = config(broker)
        // A token the stub never issued makes every authorised call answer 401.
        app.prefs.token = "expired"
        launch()
        behindGate()
        waitText(str(R.string.home_session_expired))
        assertNull(app.prefs.token)
        // Signed in again, Home stays and syncs, on the app's own WorkManager.
        signIn("anna", "anna123")
        waitText(app.getString(R.string.home_sync_done, 5, 2, 2))
        compose.onAllNodesWithText(str(R.string.home_session_expired)).assertCountEquals(0)
        assertEquals("anna", app.prefs.user?.login)
        // freshStatics cleared the default instance, so getInstance returns the WorkManager this
        // test's app set up, not an earlier test's.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("send-orders").get().isNotEmpty())
    }

    @Test fun screenStaysOnUntilTimeoutUnlessSyncing() {
        app.prefs.screenOnMin = 1
        launch()
        fun on(): Boolean {
            var flags = 0
            screen.onActivity { flags = it.window.attributes.flags }
            // Kotlin's infix and binds tighter than !=, so this reads (flags and
            // FLAG_KEEP_SCREEN_ON) != 0.
            return flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
        assertTrue(on())
        app.syncRunning.value = true
        // Advances the main looper's clock by a minute and runs what falls due, the timeout
        // included; while syncing, the flag must survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(on())
        app.syncRunning.value = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(on())
    }
}
