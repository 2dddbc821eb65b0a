/*
 * A content-type function that returns null for every item and ignores its argument.
 */
package am.ds.brokerx8.ui

internal object NullItemContentType : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
