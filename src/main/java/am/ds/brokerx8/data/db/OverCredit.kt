/*
 * Pairs a uuid string with a maxCredit amount in one immutable value.
 */
package am.ds.brokerx8.data.db

data class OverCredit(
    val uuid: String,
    val maxCredit: Double,
)
