/*
 * Serializable login result pairing a token string with a UserInfo value.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val user: UserInfo,
)
