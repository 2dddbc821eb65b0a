package am.ds.brokerx8.ui

import am.ds.brokerx8.data.net.ReportRow

// Key for each report row, computed from its index and the row itself.
class ReportItemKey(
    private val key: (Int, ReportRow) -> Any,
    private val items: List<ReportRow>
) : (Int) -> Any {
    /**
     * An index outside items throws; key gets both index and row.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
