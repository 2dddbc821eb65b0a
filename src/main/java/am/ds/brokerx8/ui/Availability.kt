package am.ds.brokerx8.ui

/**
 * What the stock you hold free to commit reduces to: [stock] less what [unsent] and [reserved]
 * already take off it.
 */
data class Availability(
    val stock: Double,
    val unsent: Double,
    val reserved: Double,
) {
    /** What you can still commit — negative when more is committed than [stock] covers. */
    val free: Double get() = stock - unsent - reserved

    /** Only how far [free] falls below zero — 0 while [free] is not negative. */
    // small tolerance so rounding noise does not count as a shortfall
    val shortBy: Double get() = if (free < -1e-6) -free else 0.0
}
