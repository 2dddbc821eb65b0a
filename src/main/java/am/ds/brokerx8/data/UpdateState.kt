/*
 * A closed set of update-check states. Only Downloading, Available and Failed carry data, so a
 * when over this type can be exhaustive without an else branch.
 */
package am.ds.brokerx8.data

import java.io.File

/** Состояние проверки и загрузки обновления. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Downloading(val received: Long, val total: Long) : UpdateState
    data class Available(val versionName: String, val versionCode: Long, val file: File) : UpdateState
    data class Failed(val message: String) : UpdateState
    data object NotAllowed : UpdateState
}
