package am.ds.brokerx8.data.reg

import am.ds.brokerx8.data.Device
import am.ds.brokerx8.data.Prefs

import android.content.Context

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Asks the registration service at [Prefs.regUrl] whether this device may use the app, or files
 * a registration request for it. Never throws: a failure is a result with status Error.
 */
class RegClient(private val context: Context) {
    private val prefs = Prefs(context)
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private class Filing(val id: String, val info: String)

    @Serializable
    private class Answer(val status: String, val created: Boolean = false, val allowUpdate: Boolean = false)

    suspend fun check(register: Boolean, info: String): RegResult = try {
        withContext(Dispatchers.IO) {
            val id = Device.id(context)
            val base = prefs.regUrl
            val req = if (register) {
                val body = json.encodeToString(Filing.serializer(), Filing(id, info))
                Request.Builder().url("$base/devices")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            } else {
                Request.Builder().url("$base/devices/$id").build()
            }
            val text = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                resp.body?.string().orEmpty()
            }
            val a = json.decodeFromString(Answer.serializer(), text)
            val status = when (a.status) {
                "unknown" -> RegStatus.Unknown
                "pending" -> RegStatus.Pending
                "accepted" -> RegStatus.Accepted
                else -> error("Unknown status ${a.status}")
            }
            RegResult(
                status = status, created = a.created, allowed = status == RegStatus.Accepted,
                online = true, allowUpdate = a.allowUpdate,
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        RegResult(status = RegStatus.Error, error = e.message ?: e.toString())
    }
}
