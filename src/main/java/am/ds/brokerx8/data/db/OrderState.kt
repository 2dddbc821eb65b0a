/*
 * String codes for order states, stored in OrderEntity.state as text.
 */
package am.ds.brokerx8.data.db

/** Values of [OrderEntity.state]. */
object OrderState {
    const val DRAFT = "draft"
    const val QUEUED = "queued"
    const val SENT = "sent"
    const val FAILED = "failed"
}
