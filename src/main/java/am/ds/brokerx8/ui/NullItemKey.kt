/*
 * A key function, visible only in this file, that returns null for any item.
 */
package am.ds.brokerx8.ui

private object NullItemKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
