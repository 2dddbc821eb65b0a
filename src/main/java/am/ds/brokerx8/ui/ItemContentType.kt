package am.ds.brokerx8.ui

// Maps a lazy-list index to the caller's content type over its item.
class ItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The same index rule applies here as for keys.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
