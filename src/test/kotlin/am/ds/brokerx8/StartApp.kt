/*
 * Drives one launch of MainActivity under Robolectric with native graphics, so the first screen
 * can be rendered into a real bitmap. Both servers start before the launch and are shut down after
 * the scenario closes.
 */
package am.ds.brokerx8

import am.ds.brokerx8.stubs.BrokerServer
import am.ds.brokerx8.stubs.RegServer
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app under Robolectric: launches MainActivity with the broker server and the
 * registration stand-ins running and saves a picture of its first screen in target/start.png.
 * Run by `mvn -q test -Dtest=StartApp`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val broker = BrokerServer().start()
        val reg = RegServer().start()
        val app = ApplicationProvider.getApplicationContext<BrokerApp>()
        // The registration URL is set before launch, so the app starts against RegServer.
        app.prefs.regUrl = reg.url
        println("Broker server stand-in: ${broker.url}, setup QR: ${broker.qrConfig}")
        ActivityScenario.launch(MainActivity::class.java).use { screen ->
            shadowOf(Looper.getMainLooper()).idle()
            screen.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's laid-out size; createBitmap throws if either
                // side is zero.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start.png").absoluteFile
                // mkdirs creates target/ when it does not exist yet.
                file.parentFile.mkdirs()
                // PNG is lossless, so the quality value 100 does not change the output.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Picture of the first screen: $file")
            }
        }
        broker.shutdown()
        reg.shutdown()
    }
}
