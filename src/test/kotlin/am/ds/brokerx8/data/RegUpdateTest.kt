/*
 * Checks the registration client and the updater of the real BrokerApp against RegServer and
 * UpdateServer under Robolectric. In this test, the first argument of check decides whether a
 * request is filed. The result reports the status, whether the server answered, whether the device
 * is allowed and whether a request was created.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.BrokerApp
import am.ds.brokerx8.data.reg.RegStatus
import am.ds.brokerx8.stubs.RegServer
import am.ds.brokerx8.stubs.UpdateServer
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegUpdateTest {
    private val app: BrokerApp = ApplicationProvider.getApplicationContext()

    @Test fun registrationIsFiledButNeverAccepted() = runBlocking<Unit> {
        // A fixed ANDROID_ID keeps the device identity the same across every check in this test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val reg = RegServer().start()
        app.prefs.regUrl = reg.url
        val unknown = app.reg.check(false, "Phone 0123456789abcdef")
        assertEquals(RegStatus.Unknown, unknown.status)
        assertTrue(unknown.online)
        assertFalse(unknown.allowed)

        val filed = app.reg.check(true, "Phone 0123456789abcdef")
        assertEquals(RegStatus.Pending, filed.status)
        assertTrue(filed.created)
        // Filing again from the same device does not create a second request.
        assertFalse(app.reg.check(true, "Phone 0123456789abcdef").created)
        assertFalse(app.reg.check(false, "").allowed)

        reg.shutdown()
        // With the server shut down, the check reports Error with a message instead of throwing.
        val offline = app.reg.check(false, "")
        assertEquals(RegStatus.Error, offline.status)
        assertFalse(offline.online || offline.allowed)
        assertTrue(offline.error!!.isNotEmpty())
    }

    @Test fun updateIsDownloadedOnlyWhenAllowed() = runBlocking<Unit> {
        val source = UpdateServer().start()
        app.prefs.updateUrl = source.url
        app.updater.check(manual = true)
        // Without allowUpdate, a manual check stops at NotAllowed.
        assertEquals(UpdateState.NotAllowed, app.updater.state.value)

        app.allowUpdate.value = true
        app.updater.check(manual = true)
        val ready = app.updater.state.value as UpdateState.Available
        assertEquals(source.versionCode, ready.versionCode)
        // The downloaded file holds exactly the bytes that UpdateServer serves.
        assertArrayEquals(source.bytes, ready.file.readBytes())

        // An automatic check does not offer the same update again.
        app.updater.check(manual = false)
        assertEquals(UpdateState.Idle, app.updater.state.value)
        source.shutdown()
    }
}
