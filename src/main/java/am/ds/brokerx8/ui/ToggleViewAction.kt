package am.ds.brokerx8.ui

/**
 * Callback object that forwards each call to toggleView on the held view model.
 */
internal class ToggleViewAction(private val receiver: HomeViewModel): () -> kotlin.Unit {
  override fun invoke(): kotlin.Unit {
    receiver.toggleView()
  }
}
