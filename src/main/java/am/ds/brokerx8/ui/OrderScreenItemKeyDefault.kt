package am.ds.brokerx8.ui

// Fallback that yields no value for any item.
object OrderScreenItemKeyDefault : (Any?) -> Nothing? {
    /**
     * Returns null for every input, including null itself.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
