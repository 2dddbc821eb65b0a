package am.ds.brokerx8.data.db

/** Values of [OrderEntity.kind]. */
object OrderKind {
    /**
     * These strings are saved in the kind column, so changing one leaves stored rows unmatched.
     */
    const val ORDER = "order"
    const val RETURN = "return"
}
