package am.ds.brokerx8.data.db

/** A partner's credit ceiling and the amount currently owed. */
data class PartnerCredit(
    val maxCredit: Double,
    val owed: Double,
) {
    /** True only when a ceiling applies (>0) and what's owed exceeds it by more than half a cent. */
    val over: Boolean
        get() = maxCredit > 0.0 && owed > maxCredit + 0.005
}
