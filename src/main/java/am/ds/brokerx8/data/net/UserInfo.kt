/*
 * User data whose only required value is the login; the other fields fall back to defaults.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val login: String,
    val brokerId: Int? = null,
    val settings: BrokerSettings = BrokerSettings(),
    val stopOnOverdue: Boolean = false,
)
