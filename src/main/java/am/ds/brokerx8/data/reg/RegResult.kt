package am.ds.brokerx8.data.reg

/**
 * One answer of the registration service. [allowed] holds only for an accepted device, [online]
 * when the service answered, [created] when this call filed the request.
 */
data class RegResult(
    val status: RegStatus,
    val created: Boolean = false,
    val allowed: Boolean = false,
    val online: Boolean = false,
    val allowUpdate: Boolean = false,
    val error: String? = null,
)
