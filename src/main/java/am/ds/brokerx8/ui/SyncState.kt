package am.ds.brokerx8.ui

import am.ds.brokerx8.data.SyncProgress
import am.ds.brokerx8.data.SyncSummary

/**
 * State of the last or current sync pass.
 */
sealed interface SyncState {
    data object Idle : SyncState
    data class Running(val progress: SyncProgress) : SyncState
    data class Done(val summary: SyncSummary) : SyncState
    data class Failed(val message: String) : SyncState
    /**
     * Kept apart from Failed and carries no message.
     */
    data object SessionExpired : SyncState
}
