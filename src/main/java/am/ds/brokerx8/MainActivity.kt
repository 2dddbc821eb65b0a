/*
 * Hosts the Compose UI and keeps the screen awake while the user is active. Every resume or user
 * touch sets the keep-on flag and restarts a release timer of prefs.screenOnMin minutes. When the
 * timer fires, it clears the flag. If BrokerApp.syncRunning is true at that moment, it checks
 * again each minute instead. Pausing cancels the timer and clears the flag at once.
 */
package am.ds.brokerx8

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    // The screen is held on while the app is active; after prefs.screenOnMin
    // minutes of inactivity it's released — unless a sync is in progress.
    private val handler = Handler(Looper.getMainLooper())
    private val release = object : Runnable {
        override fun run() {
            val syncing = (application as BrokerApp).syncRunning.value
            if (syncing) handler.postDelayed(this, 60_000)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        handler.removeCallbacks(release)
        val min = (application as BrokerApp).prefs.screenOnMin
        // A value of zero or less sets no timer, so the screen stays on until the activity pauses.
        if (min > 0) handler.postDelayed(release, min * 60_000L)
    }

    override fun onUserInteraction() { super.onUserInteraction(); keepScreenOn() }
    override fun onResume() { super.onResume(); keepScreenOn() }
    override fun onPause() {
        handler.removeCallbacks(release)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { App() }
    }
}
