/*
 * Maps a list index to the key computed from items[index].
 */
package am.ds.brokerx8.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
