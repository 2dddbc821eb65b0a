/*
 * Drives MainActivity's Compose UI under Robolectric against BrokerServer, with a session already
 * signed in. For each test, fresh statics are set up, the server address and token are stored,
 * AppShell is composed, and the first sync must finish before any action. Helpers find nodes by
 * text, content description or semantics. They wait on conditions because sync, database writes
 * and photo decoding run off the UI thread. The tests cover browsing and search, the current
 * order's quantities, the photo viewer, the basket, erasing data, settings, logout and the update
 * flow.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.MainActivity
import am.ds.brokerx8.R
import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.PhotoFiles
import am.ds.brokerx8.data.Prefs
import am.ds.brokerx8.data.UpdateState
import am.ds.brokerx8.data.net.LoginRequest
import am.ds.brokerx8.data.net.ServerConfig
import am.ds.brokerx8.stubs.BrokerServer
import am.ds.brokerx8.stubs.UpdateServer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.geometry.Offset
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Catalogue tab, settings and update, composed behind the registration gate with the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    // Statics keep the first test's application: drop them before the activity starts, so this
    // test's view models and WorkManager are this test's BrokerApp's own.
    @get:Rule(order = 0) val freshApp = TestRule { base, _ -> object : Statement() { override fun evaluate() {
        freshStatics()
        base.evaluate()
    } } }
    /**
     * Order 1 makes this rule launch the activity only after freshApp has reset the statics.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The application is read from the launched activity each time, so it is the one this test's
     * activity runs in.
     */
    private val app get() = rule.activity.application as BrokerApp
    /**
     * Each test instance starts its own BrokerServer, and tearDown shuts it down.
     */
    private val server = BrokerServer().start()
    /**
     * The callback AppShell receives for logout sets this flag, so a test can wait for it.
     */
    private var loggedOut = false

    @Before fun setUp() {
        // Robolectric's native graphics fill their JNI class table unguarded: fill it on this thread,
        // before the rows decode photos on several.
        BitmapFactory.decodeFile("stubs/photos/cola.png")
        // The server address and pin go straight into prefs, and activeUrl 0 selects its only URL.
        app.prefs.server = ServerConfig(urls = listOf(server.url), pin = server.pin)
        app.prefs.activeUrl = 0
        // Every test starts in list view; browseBySearchGroupsViewAndColumns switches the view and
        // checks the stored flag.
        app.prefs.gridView = false
        // Signing in directly through the API puts a valid token in prefs before the UI is
        // composed.
        runBlocking {
            val session = app.api.login(LoginRequest("anna", "anna123", Device.id(app), Device.name, "1.0.1"))
            app.prefs.token = session.token
            app.prefs.user = session.user
        }
        // The catalogue is empty: the home screen syncs it first.
        rule.runOnUiThread { rule.activity.setContent { BrokerTheme { AppShell({ loggedOut = true }, {}) } } }
        // Every test begins only after the first sync has finished and its done message shows 5, 2
        // and 2.
        waitText(s(R.string.home_sync_done, 5, 2, 2))
    }

    @After fun tearDown() = server.shutdown()

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Waits up to ms milliseconds, 10 seconds by default, for cond to hold.
     */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) = rule.waitUntil(ms, cond)
    private fun waitText(text: String) = until(20_000) {
        // Substring matching lets a caller wait for part of a longer label.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Matching is exact here, so a longer label that contains the text does not hold up the wait.
     */
    private fun gone(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun search(text: String, shows: String = text) {
        // The first node that accepts text is taken as the search field.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        // Advances the paused main looper by 300 ms, so work that the text change posted with a
        // delay runs.
        rule.runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        waitText(shows)
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun desc(id: Int) = rule.onNodeWithContentDescription(s(id)).performClick()
    /**
     * The plus button is told apart from other nodes by the label of its long-click action.
     */
    private val plusButton = SemanticsMatcher("plus") { it.config.getOrNull(SemanticsActions.OnLongClick)?.label == s(R.string.order_quantity) }
    private val plus get() = rule.onNode(plusButton)
    /**
     * The photo pager is found as the node with a horizontal scroll range.
     */
    private val pager get() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
    /**
     * Scrolls the first match into view before clicking, since settings rows may lie off screen.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    private fun newOrder(partnerId: Int) = runBlocking { app.orders.newOrder(app.db.catalog().partnerNow(partnerId)!!) }
    /**
     * Returns null when the order has no line for that item.
     */
    private fun quant(uuid: String, item: Int) = runBlocking { app.db.orders().line(uuid, item) }?.quant
    private fun typeInDialog(text: String) =
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    @Test fun syncBringsCatalogueAndSyncNowRunsAgain() {
        assertEquals(5, runBlocking { app.db.catalog().itemCountNow() })
        // Two photo files are on the device after the first sync.
        assertEquals(2, PhotoFiles.dir(app).listFiles()!!.size)
        rule.onNodeWithText("Apple juice 1 l").assertExists()
        rule.onAllNodesWithText(s(R.string.home_stock, "40")).onFirst().assertExists()
        val first = app.prefs.lastSync
        desc(R.string.home_sync)
        until(20_000) { app.prefs.lastSync > first }
        // The second sync reports 0 in its last count, while the other counts stay 5 and 2.
        waitText(s(R.string.home_sync_done, 5, 2, 0))
    }

    /** The rows drawn before the photos came show them once they are on the device. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "h1000dp")
    fun firstSyncShowsPhotosInTheRows() {
        // The stand-in's photos are solid: chocolate brown, cola red (stubs/photos/).
        val photos = setOf(0xFF6E3C14.toInt(), 0xFFC81E1E.toInt())
        // On each try the whole window is drawn, until both photo colors appear among its pixels.
        until {
            val view = rule.activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Drawing runs on the UI thread; the pixels are then read back on this thread.
            rule.runOnUiThread { view.draw(Canvas(picture)) }
            val pixels = IntArray(picture.width * picture.height)
            picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
            pixels.toSet().containsAll(photos)
        }
    }

    @Test fun browseBySearchGroupsViewAndColumns() {
        click("Sweets")
        gone("Apple juice 1 l")
        // After Sweets is chosen, Chocolate narrows the list further and hides Biscuits 200 g.
        click("Chocolate")
        gone("Biscuits 200 g")
        rule.onNodeWithText("Chocolate bar").assertExists()
        click(s(R.string.home_all_groups))
        search("cola 0.5", "Cola 0.5 l")
        gone("Chocolate bar")
        desc(R.string.home_view_grid)
        assertTrue(app.prefs.gridView)
        desc(R.string.home_columns)
        // One tap on the columns button gives 2 columns.
        assertEquals(2, app.prefs.gridColumns)
        desc(R.string.home_view_list)
        assertFalse(app.prefs.gridView)
        // Only in order: just the order's items.
        val uuid = newOrder(11)
        runBlocking { app.orders.setQuantity(uuid, 2, 3.0) }
        click(s(R.string.home_only_in_order))
        search("", "Water 1.5 l")
        // A single plus button node means a single row is listed.
        assertEquals(1, rule.onAllNodes(plusButton).fetchSemanticsNodes().size)
    }

    @Test fun setQuantityIntoTheCurrentOrder() {
        search("cola 0.5", "Cola 0.5 l")
        // No current order: no quantity control.
        assertTrue(rule.onAllNodes(plusButton).fetchSemanticsNodes().isEmpty())
        val uuid = newOrder(10)
        // The plus button appears once the new order becomes the current one.
        until { runCatching { plus.assertExists() }.isSuccess }
        plus.performClick()
        until { quant(uuid, 1) == 1.0 }
        // One unit of Cola 0.5 l makes the basket read 1 line at 0.57.
        waitText(s(R.string.home_basket, 1, "0.57"))
        plus.performTouchInput { longClick() }
        // The +5 step in the long-click dialog raises the quantity from 1 to 6.
        click("+5")
        click(s(R.string.order_ok))
        until { quant(uuid, 1) == 6.0 }
        // 6 × 0.57 gives the 3.42 in the basket.
        waitText(s(R.string.home_basket, 1, "3.42"))
        plus.performTouchInput { longClick() }
        typeInDialog("0")
        click(s(R.string.order_ok))
        // Typing 0 removes the line, so quant reads null.
        until { quant(uuid, 1) == null }
        // Sweets and Drinks have different terms for Alpha Market.
        plus.performClick()
        until { quant(uuid, 1) == 1.0 }
        search("Chocolate")
        gone("Cola 0.5 l")
        plus.performClick()
        until { shadowOf(app).shownToasts.isNotEmpty() }
        // Adding a Sweets item to an order that holds a Drinks item is refused with a toast naming
        // both groups.
        assertTrue(ShadowToast.showedToast(s(R.string.terms_mixed_add, "Drinks", "Sweets")))
        // Item 101 has no line in the order.
        assertNull(quant(uuid, 101))
    }

    @Test fun photosZoomSwipeAndTypeAQuantity() {
        val uuid = newOrder(11)
        search(".5", "Cola 0.5 l")
        click("Cola 0.5 l")
        // The barcode text shows that the viewer for Cola 0.5 l is open.
        rule.onNodeWithText("4850001000011").assertExists()
        // Zoomed in, a swipe pans the photo instead of turning the page.
        pager.performTouchInput {
            // Two fingers moving apart vertically zoom the photo in.
            pinch(center - Offset(0f, 5f), center - Offset(0f, 60f), center + Offset(0f, 5f), center + Offset(0f, 60f))
        }
        pager.performTouchInput { swipeLeft() }
        // The same barcode shows that the viewer stayed on Cola 0.5 l.
        rule.onNodeWithText("4850001000011").assertExists()
        // Back to 1x (a new viewer), a swipe goes to the next item; an upward swipe asks a quantity.
        desc(R.string.back)
        click("Cola 0.5 l")
        pager.performTouchInput { swipeLeft() }
        // The Cola barcode leaving the screen is how the test sees that the page changed.
        gone("4850001000011")
        pager.performTouchInput { swipeUp() }
        typeInDialog("4")
        click(s(R.string.order_ok))
        // The 4 typed in the quantity dialog becomes the order's only line.
        until { runBlocking { app.db.orders().linesNow(uuid) }.singleOrNull()?.quant == 4.0 }
    }

    @Test fun basketOpensAndClosesTheOrder() {
        val uuid = newOrder(11)
        runBlocking { app.orders.setQuantity(uuid, 2, 2.0) }
        // Two units of item 2 make the basket read 1 line at 0.8.
        waitText(s(R.string.home_basket, 1, "0.8"))
        click("Beta Shop")
        // Tapping the partner name in the basket opens the order screen.
        waitText(s(R.string.order_title))
        desc(R.string.nav_up)
        waitText(s(R.string.home_basket, 1, "0.8"))
        desc(R.string.basket_close)
        // Closing the basket clears the current order, and its partner name leaves the screen.
        until { app.orders.current.value == null }
        gone("Beta Shop")
    }

    @Test fun eraseAndReload() {
        // A file that is not in the catalogue shows whether erase empties the photo directory.
        val stale = File(PhotoFiles.dir(app), "999_old.jpg").apply { writeText("x") }
        desc(R.string.home_more)
        click(s(R.string.home_erase))
        click(s(R.string.yes))
        // After erase, the app syncs again by itself; the wait ends when the stale file is gone
        // and 5 items are back.
        until(20_000) { !stale.exists() && app.prefs.lastSync > 0 && runBlocking { app.db.catalog().itemCountNow() } == 5 }
        waitText(s(R.string.home_sync_done, 5, 2, 2))
        // Only the two catalogue photos are downloaded again.
        assertEquals(2, PhotoFiles.dir(app).listFiles()!!.size)
    }

    @Test fun menuOpensSettingsAndLogsOut() {
        desc(R.string.home_more)
        click(s(R.string.settings_title))
        waitText(s(R.string.settings_auto_sync))
        desc(R.string.back)
        waitText("Apple juice 1 l")
        desc(R.string.home_more)
        click(s(R.string.home_logout))
        // The logout item reaches the logout callback passed to AppShell.
        until { loggedOut }
    }

    @Test fun settingsChangePrefsAndScheduleSync() {
        desc(R.string.home_more)
        click(s(R.string.settings_title))
        // Reads the unique auto-sync work on each call, so every check sees the current state.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto-sync").get() }
        tap("30 ${s(R.string.settings_minutes)}")
        assertEquals(30, app.prefs.syncIntervalMin)
        // Choosing 30 minutes schedules one auto-sync job.
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        tap(s(R.string.settings_off))
        // Turning auto-sync off cancels its work.
        assertTrue(work().all { it.state == WorkInfo.State.CANCELLED })
        tap("10 ${s(R.string.settings_minutes)}")
        assertEquals(10, app.prefs.screenOnMin)
        tap(s(R.string.home_photos_wifi_only))
        assertTrue(app.prefs.photosWifiOnly)
        tap(s(R.string.currency_rate_menu))
        typeInDialog("400")
        click(s(R.string.order_ok))
        waitText("400")
        // The rate typed in the dialog is stored as 400.
        assertEquals(400.0, app.prefs.currencyRate, 0.0)
        tap(s(R.string.settings_quick_steps))
        // The numbers are read out of "3; 7 x" and shown as +3 and +7.
        typeInDialog("3; 7 x")
        click("ok")
        waitText("+3  +7")
        tap(s(R.string.settings_quick_steps))
        typeInDialog("abc")
        click("ok")
        // Input with no numbers falls back to the default steps.
        waitText(Prefs.DEFAULT_QUICK_STEPS.joinToString("  ") { "+$it" })
        // The server address row lies further down the settings, so it is scrolled to before the
        // user name is checked.
        rule.onNodeWithText("localhost:", substring = true).performScrollTo()
        rule.onNodeWithText("anna").assertExists()
    }

    @Test fun updateSectionChecksDownloadsAndInstalls() {
        val updates = UpdateServer().start()
        try {
            app.prefs.updateUrl = updates.url
            desc(R.string.home_more)
            click(s(R.string.settings_title))
            tap(s(R.string.update_check))
            // The check reports not allowed until allowUpdate is set.
            waitText(s(R.string.update_not_allowed))
            app.allowUpdate.value = true
            tap(s(R.string.update_check))
            waitText(s(R.string.update_offer_title))
            val ready = app.updater.state.value as UpdateState.Available
            // The offered file holds exactly the bytes that UpdateServer serves.
            assertTrue(ready.file.readBytes().contentEquals(updates.bytes))
            click(s(R.string.update_dismiss))
            // Installing from unknown sources is not allowed yet: the app asks for it.
            tap(s(R.string.update_install, "9.0.0"))
            waitText(s(R.string.update_allow_then_install))
            // The first install attempt opens the system screen for allowing installs from unknown
            // sources.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            tap(s(R.string.update_install, "9.0.0"))
            // With installs allowed, the next attempt starts an activity.
            until { shadowOf(app).peekNextStartedActivity() != null }
        } finally {
            // The finally block stops UpdateServer even when an assertion fails.
            updates.shutdown()
        }
    }
}
