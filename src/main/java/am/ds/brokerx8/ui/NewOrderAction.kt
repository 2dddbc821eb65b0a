/*
 * Binds the context, picking state and permission launcher once, so that newOrder can be passed on
 * as a no-argument callback.
 */
package am.ds.brokerx8.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class NewOrderAction(
    private val context: Context,
    private val picking: MutableState<String?>,
    private val locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>
) : () -> Unit {
    override fun invoke() = newOrder(context, picking, locationPermission)
}
