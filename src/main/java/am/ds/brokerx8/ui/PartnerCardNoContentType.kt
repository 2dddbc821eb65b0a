/*
 * A content-type function that returns null for every item, so all items share one content type.
 */
package am.ds.brokerx8.ui

internal object PartnerCardNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
