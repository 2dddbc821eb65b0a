/*
 * Four location states; only Ready carries data, an age and a nullable accuracy.
 */
package am.ds.brokerx8.data

sealed interface LocationStatus {
    data class Ready(val ageMs: Long, val accuracyM: Int?) : LocationStatus
    data object Searching : LocationStatus
    data object Off : LocationStatus
    data object NoPermission : LocationStatus
}
