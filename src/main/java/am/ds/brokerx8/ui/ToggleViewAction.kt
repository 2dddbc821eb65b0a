/*
 * Wraps the view model's toggleView call as a no-argument function.
 */
package am.ds.brokerx8.ui

internal class ToggleViewAction(private val receiver: HomeViewModel): () -> Unit {
  override fun invoke() {
    receiver.toggleView()
  }
}
