/*
 * Exercises the orders tab and the new-order flow of the full AppShell under Robolectric, against
 * a stub broker server started with each test instance. setUp points the prefs at that server,
 * logs in, stores the session, syncs and then composes the shell. Every test therefore begins on
 * the shell's first screen with the catalogue already in the database. Tests seed drafts straight
 * through order, which can also backdate them, then drive the tab with clicks, long presses and
 * selection actions. They check both the visible texts and the stored orders. Sending and sharing
 * leave the composition: a faked network releases the send worker, and the shared spreadsheet is
 * read back from the cache folder.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.MainActivity
import am.ds.brokerx8.R
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.net.LoginRequest
import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.stubs.BrokerServer
import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile

/** Orders tab and new orders, composed behind the registration gate with the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class OrdersTest {
    /**
     * MainActivity hosts the shell and receives both the permission request and the share checked
     * below.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as BrokerApp
    /**
     * start() returns the server, so it runs as soon as the instance is built, before setUp reads
     * its url and pin.
     */
    private val server = BrokerServer().start()

    @Before fun setUp() {
        freshStatics()
        app.prefs.server = ServerConfig(urls = listOf(server.url), pin = server.pin)
        app.prefs.activeUrl = 0
        runBlocking {
            val session = app.api.login(LoginRequest("anna", "anna123", Device.id(app), Device.name, "1.0.1"))
            app.prefs.token = session.token
            app.prefs.user = session.user
            app.sync.syncAll()
        }
        // The shell's two callbacks are left empty here.
        rule.runOnUiThread { rule.activity.setContent { BrokerTheme { AppShell({}, {}) } } }
    }

    @After fun tearDown() = server.shutdown()

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Substring matching finds a label inside a longer line, such as a list row.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A draft for [partnerId] with the given (item, quantity) lines, [daysAgo] days old. */
    private fun order(partnerId: Int, vararg lines: Pair<Int, Double>, daysAgo: Int = 0): String = runBlocking {
        val uuid = app.orders.newOrder(app.db.catalog().partnerNow(partnerId)!!)
        lines.forEach { (item, q) -> app.orders.setQuantity(uuid, item, q) }
        val dao = app.db.orders()
        // Multiplying by a Long constant keeps the product in Long, so it cannot overflow Int.
        dao.upsert(dao.orderNow(uuid)!!.copy(createdAt = System.currentTimeMillis() - daysAgo * 86_400_000L))
        uuid
    }

    private fun ordersTab() = rule.onNodeWithText(s(R.string.tab_orders)).performClick()
    /**
     * A long press on the first row with the text starts selection on that row, which the toolbar
     * actions then act on.
     */
    private fun longPress(text: String) = rule.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }

    @Test fun newOrderAsksLocationFirstThenPicksPartner() {
        // From the catalogue: location is asked before the picker shows.
        waitText(s(R.string.order_new))
        // Uses the unmerged tree because the label sits inside a clickable node.
        rule.onNodeWithText(s(R.string.order_new), useUnmergedTree = true).performClick()
        rule.waitForIdle()
        // The first tap must have asked for the permission instead of showing the picker.
        val ask = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in ask.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // An all-zero result array reports each permission as granted, since PERMISSION_GRANTED is
        // 0; the picker then appears.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(2)) }
        waitText("Beta Shop")
        rule.onAllNodesWithText("Beta Shop").onFirst().performClick()
        // The new order becomes the current one, which is polled until it is set.
        rule.waitUntil(10_000) { app.orders.current.value != null }
        val first = app.orders.current.value!!
        assertEquals(11, runBlocking { app.db.orders().orderNow(first) }!!.partnerId)
        // From the orders tab, with location allowed: straight to the picker.
        ordersTab()
        rule.onNodeWithText(s(R.string.order_new), useUnmergedTree = true).performClick()
        waitText("Alpha Market")
        rule.onAllNodesWithText("Alpha Market").onFirst().performClick()
        // Waiting for a different current id shows the second pick made a new order and did not
        // reuse the first.
        rule.waitUntil(10_000) { app.orders.current.value != first }
        assertEquals(10, runBlocking { app.db.orders().orderNow(app.orders.current.value!!) }!!.partnerId)
    }

    @Test fun listGroupsByDayMarksProblemsAndFilters() {
        ordersTab()
        // Before any seeding, the tab shows its empty text.
        waitText(s(R.string.orders_empty))
        val overdue = order(10, 101 to 1.0)           // Alpha Market is overdue in Sweets
        order(11, 1 to 400.0, 2 to 1.0)               // over Beta Shop's credit of 200
        val old = order(10, 2 to 1.0, daysAgo = 1)
        // Totals come from the dao's summaries, so the day and filter totals below are compared
        // with stored figures and not recomputed here.
        val total = runBlocking { app.db.orders().summaries().first() }.associate { it.uuid to it.total }
        val day = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT)
        // Headers for both today and yesterday must appear, formatted as dd.MM.yyyy.
        waitText(day.format(Date()))
        waitText(day.format(Date(System.currentTimeMillis() - 86_400_000L)))
        // Yesterday holds only the old order, so its day total equals that order's total.
        rule.onNodeWithText(s(R.string.orders_day_total, money(total.getValue(old)))).assertExists()
        rule.onAllNodesWithText(s(R.string.orders_lines, 2), substring = true).onFirst().assertExists()
        rule.onNodeWithText(s(R.string.terms_block_group, "Sweets", 1, money(40.0))).assertExists()
        rule.onNodeWithText(s(R.string.orders_over_credit, money(200.0))).assertExists()
        // Partner filter, then from today: only Alpha Market's order of today is left.
        rule.onNodeWithText(s(R.string.orders_filter_partner)).performClick()
        // Matching is limited to the popup, so the menu entry is clicked and not a row in the
        // list.
        rule.onNode(hasText("Alpha Market") and hasAnyAncestor(isPopup())).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Beta Shop").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(s(R.string.report_from)).performClick()
        // Confirming the date dialog unchanged leaves one order, the overdue one of today, as the
        // expected total and count show.
        rule.onNodeWithText(s(R.string.dlg_ok)).performClick()
        rule.onNodeWithText(s(R.string.orders_filter_total, money(total.getValue(overdue)), 1)).assertExists()
    }

    @Test fun sendSelectedQueuesThemAndShowsRefusal() {
        val good = order(11, 2 to 1.0)
        val refused = order(11, 3 to 50.0)       // the stub has 40 in stock
        order(10, 101 to 1.0)                    // overdue in Sweets: skipped
        ordersTab()
        waitText("Alpha Market")
        // The long press selects one row, then the select-unsent action extends the selection to
        // all three unsent orders.
        longPress("Alpha Market")
        rule.onNodeWithContentDescription(s(R.string.orders_select_unsent)).performClick()
        // Of the three selected, the send button counts 2, because the overdue one is skipped and
        // the notice reports 1 skipped.
        rule.onNodeWithText(s(R.string.orders_send_selected, 2), useUnmergedTree = true).performClick()
        rule.onNodeWithText(s(R.string.orders_send_skipped, 1), substring = true).assertExists()
        rule.onNodeWithText(s(R.string.order_send)).performClick()
        // The worker waits for a network: Robolectric's connectivity reports one to WorkManager's callback.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // WorkManager registers its network callback only after the send is queued, so the test
        // waits for it before answering.
        rule.waitUntil(10_000) { shadowOf(cm).networkCallbacks.isNotEmpty() }
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        // Each callback is told that the active network has internet and is validated, which meets
        // a connected-network constraint.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        waitText(s(R.string.order_refused_title))
        assertEquals("sent", runBlocking { app.db.orders().orderNow(good) }!!.state)
        // Ordering 50 against 40 in stock makes the server refuse that order, while the other one
        // is sent.
        assertEquals("failed", runBlocking { app.db.orders().orderNow(refused) }!!.state)
        rule.onNodeWithText(s(R.string.open)).performClick()
        // Opening the refused order shows its lines, among them this item.
        waitText("Apple juice 1 l")
    }

    @Test fun shareSelectedAsExcelHoldsTheLines() {
        order(11, 2 to 3.0, 1 to 2.0)
        ordersTab()
        waitText("Beta Shop")
        longPress("Beta Shop")
        rule.onNodeWithContentDescription(s(R.string.excel_export)).performClick()
        // The application shadow records the share started from the shell.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        // A chooser carries the share in EXTRA_INTENT; when there is none, started is the share
        // itself.
        val share = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = File(app.cacheDir, uri.path!!)       // the FileProvider's "exports" cache folder
        // The xlsx file is a zip. Every entry is decoded and joined, so the item names are found
        // in whichever entry holds them.
        val text = ZipFile(file).use { zip -> zip.entries().toList().joinToString { zip.getInputStream(it).readBytes().decodeToString() } }
        assertTrue(text.contains("Water 1.5 l") && text.contains("Cola 0.5 l"))
    }

    @Test fun deleteSelectedOrders() {
        val kept = order(10, 2 to 1.0)
        val gone = order(11, 2 to 1.0)
        ordersTab()
        waitText("Beta Shop")
        longPress("Beta Shop")
        rule.onNodeWithContentDescription(s(R.string.order_delete)).performClick()
        // The icon opens a confirmation whose button carries the same text.
        rule.onNodeWithText(s(R.string.order_delete)).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Beta Shop").fetchSemanticsNodes().isEmpty() }
        assertNull(runBlocking { app.db.orders().orderNow(gone) })
        // Only the selected row's order is deleted; the other partner's order stays.
        assertNotNull(runBlocking { app.db.orders().orderNow(kept) })
    }
}
