/*
 * Walks through the partner screens: list, card, payments, order and returns history, report and
 * the return picker. They are composed straight on a compose rule, against a stub broker server.
 * Before each test, signIn installs a WorkManager whose executors drop every task, grants
 * location, logs in and syncs, so sends happen only when a test calls sendQueued itself. Tests
 * compose either the whole AppShell through shell or one screen through show, and find controls by
 * visible text or icon description with waiting helpers. They check stored orders and payments
 * through the dao, and the expired flag records the session-end callback.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.net.LoginRequest
import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.stubs.BrokerServer
import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Partners, partner card, payments, history, report and returns, against the stub broker server. */
@RunWith(RobolectricTestRunner::class)
// Tall enough for a partner card and its payments; wider screens keep a dialog with a text field from idling here.
@Config(qualifiers = "w320dp-h891dp")
class PartnersTest {
    // Compositions run on a queued dispatcher: a screen's coroutine that resumes on a database
    // thread then comes back to the test's thread, as the main dispatcher does in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    /**
     * No activity is involved: the application comes from the test context, and content is set on
     * the rule's own host.
     */
    private val app = ApplicationProvider.getApplicationContext<BrokerApp>()
    private val server = BrokerServer().start()
    /**
     * Set by the session-expired callback given to the shell and to the single screens.
     */
    private var expired = false

    @Before fun signIn() = runBlocking {
        // The device's job scheduler is not part of these tests: the sends run below as the worker runs them.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build()))
        // Granted up front so screens and queueing can read a location; the return test denies it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.prefs.server = Json.decodeFromString(ServerConfig.serializer(), server.qrConfig)
        val session = app.api.login(LoginRequest("anna", "anna123", "test", "Robolectric", "1.0.1"))
        app.prefs.token = session.token
        app.prefs.user = session.user
        app.sync.syncAll()
        Unit
    }

    @After fun stop() = server.shutdown()

    /**
     * The compose rule allows one setContent per test, so each test composes either the shell or a
     * single screen, never both.
     */
    private fun show(content: @Composable () -> Unit) = rule.setContent { BrokerTheme(content) }
    private fun shell() = show { AppShell({}, { expired = true }) }
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Waits first because the target may still be loading; onNodeWithText then needs exactly one
     * match.
     */
    private fun click(text: String) { waitText(text); rule.onNodeWithText(text).performClick() }
    private fun waitIcon(description: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    private fun clickIcon(description: String) { waitIcon(description); rule.onNodeWithContentDescription(description).performClick() }
    /**
     * Goes to the partners tab, then opens the named partner's card.
     */
    private fun openPartner(name: String) { click("Partners"); waitText(name); click(name) }
    private fun alpha() = runBlocking { app.db.catalog().partnerNow(10)!! }
    private fun orders() = runBlocking { app.db.orders().summaries().first() }

    @Test fun partnersAreSearchedOpenedAndLeadToPayments() {
        shell()
        click("Partners")
        waitText("Alpha Market")
        // The search box is the list's only text field, and "beta" hides partner 10.
        rule.onNode(hasSetTextAction()).performTextInput("beta")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Alpha Market").fetchSemanticsNodes().isEmpty() }
        click("Beta Shop")
        waitText("2 Side St")
        clickIcon("Back")
        // Back returns from the card to the list, where the payments icon is.
        clickIcon("Payments")
        rule.onNodeWithText("Payments").assertExists()
    }

    @Test fun pickerPicksTheNewOrdersPartnerChangesItAndIsDismissed() {
        shell()
        click("Orders")
        rule.onNodeWithText("New order", useUnmergedTree = true).performClick()
        waitText("Alpha Market")
        click("Alpha Market")
        // singleOrNull passes only once exactly one order exists, and it is for partner 10.
        rule.waitUntil(10_000) { orders().singleOrNull()?.partnerId == 10 }
        click("Orders")
        waitText("Alpha Market")
        click("Alpha Market")
        clickIcon("Change partner")
        waitText("Beta Shop")
        click("Beta Shop")
        // single() shows that changing the partner edits the same order instead of adding one.
        rule.waitUntil(10_000) { orders().single().partnerId == 11 }
        clickIcon("Change partner")
        clickIcon("Back")
        // Back from the reopened picker dismisses it, leaving the order screen with its icon.
        waitIcon("Change partner")
    }

    @Test fun cardShowsDetailsDebtTermsAndOverdueAndStartsAnOrder() {
        shell()
        openPartner("Alpha Market")
        // Each text is waited for in turn; substring matching lets it sit inside a longer line.
        for (text in listOf("01234567", "Debt: 150", "Terms for Drinks, days: 30", "Terms for Sweets, days: 15", "Overdue in Sweets: 40, orders: 1"))
            waitText(text)
        click("New order")
        rule.waitUntil(10_000) { orders().singleOrNull()?.partnerId == 10 }
    }

    @Test fun addedPaymentIsQueuedSentAndLowersTheDebt() {
        shell()
        openPartner("Alpha Market")
        click("Add payment")
        val amount = rule.onAllNodes(hasSetTextAction())[0]
        amount.performTextInput("0")
        // An amount of 0 keeps OK disabled.
        rule.onNodeWithText("OK").assertIsNotEnabled()
        // Anna pays by order: the open orders are listed, and a tap takes one's rest as the amount.
        click("№ Z-1000 · 15.01.2025 · 19.8")
        amount.assert(hasText("19.8"))
        // The second text field is the payment note.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("cash")
        click("OK")
        click("Save")
        waitText("Queued")
        // The payment stays Queued until sendQueued runs, because the WorkManager here never runs
        // it.
        runBlocking { app.payments.sendQueued() }
        waitText("Sent")
        // 150 − 19.8 = 130.2, the debt after the sent payment.
        waitText("Debt: 130.2")
    }

    @Test fun refusedPaymentIsRetriedUnsentDeletedAndSentOpensItsPartner() {
        runBlocking {
            app.payments.add(alpha(), 20.0, "")
            app.payments.add(alpha(), 0.0, "zero")
            // Both are sent together: one ends Sent and the other Failed, as the list then shows.
            app.payments.sendQueued()
        }
        shell()
        click("Partners")
        clickIcon("Payments")
        waitText("Failed")
        click("Failed")
        // Retry moves the failed payment back to Queued.
        click("Retry")
        waitText("Queued")
        click("Queued")
        click("Delete")
        // The first Delete opens a confirmation and the second confirms it.
        click("Delete")
        // Only the sent payment remains.
        rule.waitUntil(10_000) { runBlocking { app.db.payments().all().first().size == 1 } }
        click("Sent")
        // Tapping the sent payment opens its partner's card, where the address shows.
        waitText("1 Main St")
    }

    @Test fun orderHistoryOpensLocalOrderAndRepeatsServerOrder() {
        val local = runBlocking { app.orders.newOrder(alpha()) }
        var opened: String? = null
        // With partnerOrders = true, partner 10's local draft and server orders are listed, and
        // the open callback records the chosen id.
        show { HistoryScreen(10, {}, { opened = it }, { expired = true }, partnerOrders = true) }
        waitText("Z-1001")
        click("Draft")
        // A local draft opens under its own id.
        assertEquals(local, opened)
        rule.onNodeWithText("Z-1001", substring = true).performClick()
        waitText("Water 1.5 l")
        click("Repeat")
        // The first tap asks and the second confirms.
        click("Repeat")
        rule.waitUntil(10_000) { opened != local }
        // Server order Z-1001 holds only item 2, so the new draft has one line of item 2.
        assertEquals(listOf(2), runBlocking { app.db.orders().linesNow(opened!!).map { it.itemId } })
        // With no partners stored, a repeat cannot build a draft and reports the missing partner.
        runBlocking { app.db.sync().clearPartners() }
        rule.onNodeWithText("Z-1001", substring = true).performClick()
        waitText("Water 1.5 l")
        click("Repeat")
        click("Repeat")
        waitText("Partner not found")
    }

    @Test fun returnsHistoryAndReportForThePeriod() {
        // A payment of 20 is sent before the report loads.
        runBlocking { app.payments.add(alpha(), 20.0, ""); app.payments.sendQueued() }
        shell()
        openPartner("Alpha Market")
        click("Returns")
        waitText("R-1002")
        clickIcon("Back")
        click("Report")
        waitText("Opening balance  150")
        waitText("Payment in")
        // 150 − 20 = 130, the opening balance less the payment.
        waitText("Balance  130")
    }

    @Test fun returnPickerSetsCappedLinesAndTheReturnIsSent() {
        shell()
        openPartner("Alpha Market")
        click("New return")
        waitText("Cola 0.5 l")
        // The first node with a long-click action is the first item's plus button: a click adds
        // one, and a long press opens a quantity dialog.
        val plus = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))[0]
        plus.performClick()
        // The first tap creates the return, whose summary kind is "return".
        val uuid = orders().single { it.kind == "return" }.uuid
        rule.waitUntil(10_000) { runBlocking { app.db.orders().linesNow(uuid).singleOrNull()?.quant == 1.0 } }
        plus.performTouchInput { longClick() }
        rule.onNode(hasSetTextAction()).performTextReplacement("500")
        click("OK")
        // 500 was typed but the line holds 100, so the quantity is capped.
        rule.waitUntil(10_000) { runBlocking { app.db.orders().linesNow(uuid).singleOrNull()?.quant == 100.0 } }
        clickIcon("Back")
        // Without the permission the queueing reads no location, so it does not wait for a fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // queue followed by sendQueued sends it at once, without WorkManager.
        runBlocking { app.orders.queue(uuid); app.orders.sendQueued() }
        val sent = orders().single { it.uuid == uuid }
        assertEquals("sent", sent.state)
        // The number is assigned by the server when the return is sent.
        assertNotEquals(null, sent.ordnum)
        // The returns history lists the sent return once, as the device's row.
        clickIcon("Back")
        click("Returns")
        // The row is labelled with the creation time as dd.MM.yyyy HH:mm and the number.
        waitText(SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(sent.createdAt)) + " · № ${sent.ordnum}")
        waitText("R-1002")
        // The number appears once, so the return is not listed both as a local row and as a server
        // row.
        rule.onAllNodesWithText("№ ${sent.ordnum}", substring = true).assertCountEquals(1)
    }

    @Test fun expiredSessionOnTheseScreensEndsIt() {
        app.prefs.token = "expired"
        // A stale token makes the report's request fail, and the screen calls its expiry callback.
        show { ReportScreen(10, {}, { expired = true }) }
        rule.waitUntil(10_000) { expired }
    }
}
