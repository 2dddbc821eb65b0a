/*
 * Wraps the view model's closeOrder call as a no-argument function value.
 */
package am.ds.brokerx8.ui

internal class CloseOrderAction(private val receiver: HomeViewModel): () -> Unit {
  override fun invoke() {
    receiver.closeOrder()
  }
}
