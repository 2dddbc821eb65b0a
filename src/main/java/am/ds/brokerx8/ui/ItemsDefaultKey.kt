package am.ds.brokerx8.ui

// Default per-item function for LazyListScope.items: always null.
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no per-item value is supplied.
     */
    override fun invoke(item: Any?): Any? = null
}
