package am.ds.brokerx8.data.db

/** States of a record as reported by the server. */
object ServerState {
    /**
     * Plain strings, so stored values must match these spellings exactly.
     */
    const val WAITING = "waiting"
    const val PROCESSED = "processed"
    const val DELETED = "deleted"
}
