/*
 * Serializable login payload carrying credentials plus the device's identity and app version.
 */
package am.ds.brokerx8.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String,
)
