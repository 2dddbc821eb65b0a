package am.ds.brokerx8.data.db

/** States of a payment. */
object PaymentState {
    /**
     * New PaymentEntity rows default to this; the state is stored as text.
     */
    const val QUEUED = "queued"
    const val SENT = "sent"
    const val FAILED = "failed"
}
