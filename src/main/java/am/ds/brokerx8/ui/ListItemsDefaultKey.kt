package am.ds.brokerx8.ui

internal object ListItemsDefaultKey: (kotlin.Any) -> kotlin.Nothing? {
  /**
   * Yields null for any item; Compose then falls back to positional keys.
   */
  override fun invoke(item: kotlin.Any): kotlin.Nothing? = null
}
