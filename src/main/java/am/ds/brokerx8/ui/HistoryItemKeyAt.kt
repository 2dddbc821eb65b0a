/*
 * Maps a list index to the key that the key function gives for items[index].
 */
package am.ds.brokerx8.ui

internal class HistoryItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
