/*
 * Wraps the view model's syncNow call as a no-argument function.
 */
package am.ds.brokerx8.ui

internal class SyncNowAction(private val receiver: HomeViewModel): () -> Unit {
  override fun invoke() {
    receiver.syncNow()
  }
}
