/*
 * A key function that ignores its argument and returns null for every item.
 */
package am.ds.brokerx8.ui

internal object HistoryNullItemKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
