/*
 * Maps a list index to the content type that contentType gives for items[index].
 */
package am.ds.brokerx8.ui

internal class HistoryItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
