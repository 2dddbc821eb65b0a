/*
 * Implements (Int) -> Any? so that an instance can be passed where a lazy list expects a
 * contentType function of the index.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.data.net.ReportRow

// Content type for each report row: the row is read, but no type is given.
class ReportItemContentType(private val items: List<ReportRow>) : (Int) -> Any? {
    /**
     * Null puts all rows in one content type; bad indexes still throw.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
