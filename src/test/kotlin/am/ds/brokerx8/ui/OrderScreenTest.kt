/*
 * Drives the screen for a single order under Robolectric against a stub broker server, and checks
 * that taps on it change the stored order and its lines. setUp logs in, stores the session and
 * syncs the catalogue before any test runs. Each test then builds its order through the app's own
 * order calls and passes the id to show, which composes OrderScreen alone. The screen's callbacks
 * only bump counters or record an opened id. Tests poll the database or the semantics tree with
 * waitFor until the effect appears, because writes land asynchronously.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.MainActivity
import am.ds.brokerx8.R
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.net.LoginRequest
import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.stubs.BrokerServer
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The order screen behind the registration gate: logged in to the stub server, catalogue synced. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h1000dp") // narrow: wider screens loop text-field dialogs under Robolectric
class OrderScreenTest {
    /**
     * Binds the compose test to a real MainActivity, so the BrokerApp application with its
     * database and prefs exists and started activities can be read from the activity's shadow.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as BrokerApp
    private val server = BrokerServer()
    /**
     * Counters for the screen's back, add-items and change-partner callbacks. JUnit makes a new
     * instance per test, so each test starts them at zero.
     */
    private var backs = 0
    private var addItems = 0
    private var changePartner = 0
    /**
     * Id passed to the screen's open callback when a repeat makes a new draft; null means nothing
     * has been opened yet.
     */
    private var opened: String? = null

    /**
     * The order of steps matters. The server must run before its config is stored, login needs
     * that config, and syncAll needs the token so that the partner and item ids used by draft
     * exist.
     */
    @Before fun setUp() = runBlocking {
        freshStatics()
        server.start()
        // Zero stock on item 2 drives the stock-short and out-of-stock messages checked below.
        server.setStock(2, 0.0) // water runs out
        app.prefs.server = Json.decodeFromString<ServerConfig>(server.qrConfig)
        app.prefs.activeUrl = 0
        val session = app.api.login(LoginRequest("anna", "anna123", Device.id(app), Device.name, "1.0.1"))
        app.prefs.token = session.token
        app.prefs.user = session.user
        app.sync.syncAll()
        // The trailing Unit makes runBlocking return Unit, so the annotated method has a void-like
        // result for JUnit.
        Unit
    }

    @After fun tearDown() = server.shutdown()

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun order(uuid: String) = runBlocking { app.db.orders().orderNow(uuid) }
    private fun lines(uuid: String) = runBlocking { app.db.orders().linesNow(uuid) }
    /**
     * Polls the check for up to five seconds and fails the test on timeout.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(5_000, check)
    /**
     * Uses the unmerged tree, so text inside merged nodes such as buttons or chips is found.
     */
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** A draft for [partnerId] with the given (item, quantity) lines, made as the catalogue makes it. */
    private fun draft(partnerId: Int, vararg items: Pair<Int, Double>): String = runBlocking {
        // Throws if partnerId was not synced from the stub server.
        val uuid = app.orders.newOrder(app.db.catalog().partnerNow(partnerId)!!)
        for ((item, quant) in items) app.orders.setQuantity(uuid, item, quant)
        uuid
    }

    /**
     * Marks the order sent straight in the database, skipping the send path, so the screen shows
     * it as a sent order.
     */
    private fun sent(uuid: String) = runBlocking { app.db.orders().upsert(order(uuid)!!.copy(state = "sent")) }

    private fun show(uuid: String) {
        rule.runOnUiThread {
            rule.activity.setContent {
                // A repeat opens the new draft in its place, as AppShell does.
                var shown by remember(uuid) { mutableStateOf(uuid) }
                // The last callback both records the id and switches the shown order, so the
                // screen recomposes on the new draft.
                BrokerTheme { OrderScreen(shown, { backs++ }, { addItems++ }, { changePartner++ }, { opened = it; shown = it }) }
            }
        }
        // The export icon appearing is the sign that the order has loaded.
        waitFor { rule.onAllNodesWithContentDescription(str(R.string.excel_export)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Takes the last node that accepts text, relying on a dialog's field following the screen's
     * own fields such as the order comment.
     */
    private fun dialogField() = rule.onAllNodes(hasSetTextAction()).onLast()

    @Test fun reviewsAndEditsLines() {
        val uuid = draft(11, 1 to 7.0, 2 to 3.0)
        show(uuid)
        rule.onNodeWithText("Beta Shop").assertExists()
        rule.onNodeWithText(str(R.string.location_grant)).assertExists()
        // Item 2 was ordered 3 with stock 0 from setUp, and the stock-short note carries "3".
        waitText(str(R.string.stock_short, "3"))

        // Clicking item 1's quantity, 7, opens its quantity dialog.
        rule.onNodeWithText("7").performClick()
        dialogField().performTextReplacement("9")
        rule.onNodeWithText(str(R.string.order_ok)).performClick()
        waitFor { lines(uuid).any { it.itemId == 1 && it.quant == 9.0 } }

        // Index 0 picks the first matching line's control. After the removal below, one of the two
        // lines remains.
        rule.onAllNodesWithText(str(R.string.order_line_comment_add))[0].performClick()
        dialogField().performTextInput("fragile")
        rule.onNodeWithText("ok").performClick()
        waitFor { lines(uuid).any { it.comment == "fragile" } }

        rule.onAllNodesWithContentDescription(str(R.string.remove_line))[0].performClick()
        waitFor { lines(uuid).size == 1 }
    }

    @Test fun editsLineDiscount() {
        val uuid = draft(11, 1 to 2.0)
        show(uuid)
        // A new line's discount chip shows 0. The 10 typed in the dialog is stored as 10.0.
        rule.onNodeWithText(str(R.string.order_line_discount_chip, "0")).performClick()
        dialogField().performTextReplacement("10")
        rule.onNodeWithText(str(R.string.order_ok)).performClick()
        waitFor { lines(uuid).single().discount == 10.0 }
    }

    @Test fun editsOrderCommentChangesPartnerAndAddsItems() {
        val uuid = draft(11, 1 to 2.0)
        show(uuid)
        rule.onNodeWithText(str(R.string.order_comment)).performTextInput("Ring twice")
        waitFor { order(uuid)!!.comment == "Ring twice" }
        // A 301-character comment is refused: the field still shows the earlier text and the
        // stored comment keeps it.
        rule.onNodeWithText(str(R.string.order_comment)).performTextReplacement("x".repeat(301))
        rule.waitForIdle()
        rule.onNodeWithText("Ring twice").assertExists()
        assertEquals("Ring twice", order(uuid)!!.comment)

        rule.onNodeWithContentDescription(str(R.string.order_change_partner)).performClick()
        rule.onNodeWithText(str(R.string.draft_add_items)).performClick()
        assertEquals(1, changePartner)
        assertEquals(1, addItems)
    }

    @Test fun sendsAfterConfirmationCountingLinesOutOfStock() {
        val uuid = draft(11, 1 to 5.0, 2 to 2.0)
        show(uuid)
        // Once confirmation opens, two nodes carry the send text. The first click is matched by
        // click action and the confirm button by being inside the dialog.
        rule.onNode(hasText(str(R.string.order_send)) and hasClickAction()).performClick()
        // Of the two lines, only item 2 has zero stock, so the dialog counts 1 line out of stock.
        waitText(str(R.string.order_lines_out_of_stock, 1))
        rule.onNode(hasText(str(R.string.order_send)) and hasAnyAncestor(isDialog())).performClick()
        // Sending calls back once and moves the order out of draft; the exact new state is not
        // checked.
        waitFor { backs == 1 && order(uuid)!!.state != "draft" }
    }

    @Test fun termsBlockStopsSending() {
        val uuid = draft(10, 101 to 2.0) // Alpha Market has overdue debt in Sweets
        show(uuid)
        // Partner 10 has 40 overdue in Sweets over 1 order, which shows the block and disables
        // sending.
        waitText(str(R.string.terms_block_group, "Sweets", 1, money(40.0)))
        rule.onNode(hasText(str(R.string.order_send)) and hasClickAction()).assertIsNotEnabled()
    }

    @Test fun repeatsSentOrderIntoNewDraft() {
        val whole = draft(11, 1 to 4.0)
        runBlocking { app.orders.setComment(whole, "Ring twice") }
        sent(whole)
        show(whole)
        rule.onNodeWithText("Ring twice").assertExists()
        // The icon opens a confirmation, and the clickable text confirms it.
        rule.onNodeWithContentDescription(str(R.string.order_repeat)).performClick()
        rule.onNode(hasText(str(R.string.order_repeat)) and hasClickAction()).performClick()
        waitFor { opened != null }
        // The new draft copies the single line of the sent order.
        assertEquals(1, lines(opened!!).size)
        // The new draft shows its own, empty comment.
        waitFor { rule.onAllNodesWithContentDescription(str(R.string.draft_delete)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Ring twice").assertCountEquals(0)

        // also(::sent) marks the draft sent and still yields its uuid.
        val partly = draft(11, 1 to 4.0).also(::sent)
        // Repointing the only line to item 999 makes the repeat drop it.
        runBlocking { app.db.orders().upsertLine(lines(partly).single().copy(itemId = 999)) } // no longer in the catalogue
        opened = null
        show(partly)
        rule.onNodeWithContentDescription(str(R.string.order_repeat)).performClick()
        rule.onNode(hasText(str(R.string.order_repeat)) and hasClickAction()).performClick()
        // The notice counts 1 dropped line, and the new draft is held back until OK dismisses the
        // notice.
        waitText(str(R.string.order_repeat_dropped, 1))
        assertEquals(null, opened)
        rule.onNodeWithText("OK").performClick()
        waitFor { opened != null }
    }

    @Test fun sharesOrderAsExcel() {
        show(draft(11, 1 to 3.0))
        rule.onNodeWithContentDescription(str(R.string.excel_export)).performClick()
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val started = shadowOf(rule.activity).nextStartedActivity
        // The share may start directly or wrapped in a chooser. The inner intent is unwrapped, so
        // either form passes.
        val send = if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else started
        assertEquals(Intent.ACTION_SEND, send.action)
    }

    @Test fun deletesDraft() {
        val uuid = draft(11, 1 to 1.0)
        show(uuid)
        rule.onNodeWithContentDescription(str(R.string.draft_delete)).performClick()
        rule.onNode(hasText(str(R.string.draft_delete)) and hasClickAction()).performClick()
        waitFor { backs == 1 }
        // Confirming the delete goes back once and removes the order from the database.
        assertEquals(null, order(uuid))
    }
}
