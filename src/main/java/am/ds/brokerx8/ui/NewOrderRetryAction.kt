/*
 * Has the same body as NewOrderAction: invoking it calls newOrder with the captured context,
 * picking state and location permission launcher.
 */
package am.ds.brokerx8.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class NewOrderRetryAction(
    private val context: Context,
    private val picking: MutableState<String?>,
    private val locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>
) : () -> Unit {
    override fun invoke() = newOrder(context, picking, locationPermission)
}
