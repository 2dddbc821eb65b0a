package am.ds.brokerx8.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.resume

/**
 * Best-effort coordinates for an order.
 *
 * Two entry points:
 *  - [warmUp] — fire-and-forget fix request on every enabled provider.
 *  - [current] — the place-time read. Returns null when there's no permission,
 *    no provider or no usable fix.
 *
 * Order of attempts: recent cached last-known → live fix capped at [FIX_TIMEOUT_MS]
 * → older last-known as last resort.
 */
object OrderLocation {

    private const val FIX_TIMEOUT_MS = 3_000L        // cap the live fix so place never stalls
    private const val RECENT_MS = 2 * 60_000L        // a fix this fresh is good enough, skip the live request
    private const val FALLBACK_MS = 30 * 60_000L     // last-known acceptable up to this age

    /**
     * Either permission suffices; coarse-only just drops "gps" from providers.
     */
    fun allowed(context: Context): Boolean = fine(context) || coarse(context)

    private fun fine(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun coarse(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun status(context: Context): LocationStatus {
        if (!allowed(context)) return LocationStatus.NoPermission
        val lm = context.getSystemService(LocationManager::class.java) ?: return LocationStatus.Off
        if (!LocationManagerCompat.isLocationEnabled(lm) || providers(context, lm).isEmpty()) return LocationStatus.Off
        // Searching means no cached fix younger than FALLBACK_MS, not that a request is running.
        val loc = lastKnown(context, lm, FALLBACK_MS) ?: return LocationStatus.Searching
        val ageMs = System.currentTimeMillis() - loc.time
        return LocationStatus.Ready(ageMs, if (loc.hasAccuracy()) loc.accuracy.toInt() else null)
    }

    /** Fire-and-forget fix request on every enabled provider. */
    fun warmUp(context: Context) {
        if (!allowed(context)) return
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        for (provider in providers(context, lm)) {
            // A failure on one provider must not stop the request on the others.
            runCatching {
                LocationManagerCompat.getCurrentLocation(
                    lm, provider, CancellationSignal(), ContextCompat.getMainExecutor(context),
                ) { /* result is ignored */ }
            }
        }
    }

    /** The place-time read: a usable "lat,lon" or null. Never blocks past ~[FIX_TIMEOUT_MS]. */
    suspend fun current(context: Context): String? {
        if (!allowed(context)) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        val opts = providers(context, lm)
        if (opts.isEmpty()) return null

        // 1. Fresh-enough cache.
        var fix: Location? = lastKnown(context, lm, RECENT_MS)

        // 2. Otherwise ask for a live fix, capped — whichever provider answers first wins.
        if (fix == null) {
            // Null when no provider answers within FIX_TIMEOUT_MS; step 3 then runs.
            fix = withTimeoutOrNull(FIX_TIMEOUT_MS) {
                suspendCancellableCoroutine { cont ->
                    val cancel = CancellationSignal()
                    // Cancelling this one signal on timeout stops every pending provider request
                    // at once.
                    cont.invokeOnCancellation { cancel.cancel() }
                    for (p in opts) {
                        runCatching {
                            // Several providers may answer. Only the first non-null fix resumes,
                            // and the isActive check drops later ones. Null answers are skipped,
                            // so another provider or the timeout decides.
                            LocationManagerCompat.getCurrentLocation(
                                lm, p, cancel, ContextCompat.getMainExecutor(context),
                            ) { candidate ->
                                if (candidate != null && cont.isActive) cont.resume(candidate)
                            }
                        }
                    }
                }
            }
        }

        // 3. Last resort — an older cached fix.
        if (fix == null) fix = lastKnown(context, lm, FALLBACK_MS)

        // Locale.ROOT keeps a dot as decimal separator whatever the device locale.
        return fix?.let { String.format(Locale.ROOT, "%.6f,%.6f", it.latitude, it.longitude) }
    }

    private fun lastKnown(context: Context, lm: LocationManager, maxAgeMs: Long): Location? {
        // The passive provider adds cached fixes from any source. The newest fix younger than
        // maxAgeMs wins, e.g. with RECENT_MS a 90 s old fix passes and a 150 s old one fails.
        return (providers(context, lm) + LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < maxAgeMs }
            .maxByOrNull { it.time }
    }

    /** Enabled providers. "fused" only on Android 12+, "gps" only with fine permission. */
    private fun providers(context: Context, lm: LocationManager): List<String> {
        val out = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) out.add("fused")
        out.add(LocationManager.NETWORK_PROVIDER)
        if (fine(context)) out.add(LocationManager.GPS_PROVIDER)
        // A provider whose state can't be queried counts as disabled.
        return out.filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
    }
}
