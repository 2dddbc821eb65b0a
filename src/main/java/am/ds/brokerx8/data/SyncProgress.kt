package am.ds.brokerx8.data

/**
 * Прогресс закачки датасета: обработано done из total.
 */
data class SyncProgress(
    val dataset: String,
    val done: Int = 0,
    val total: Int = 0,
)
