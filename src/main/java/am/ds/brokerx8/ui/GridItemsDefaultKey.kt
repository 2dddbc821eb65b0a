package am.ds.brokerx8.ui

internal object GridItemsDefaultKey: (kotlin.Any) -> kotlin.Nothing? {
  /**
   * Returns null for every item; Compose then keys entries by position.
   */
  override fun invoke(item: kotlin.Any): kotlin.Nothing? = null
}
