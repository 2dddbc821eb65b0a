// Stand-in for the registration service behind data.reg.RegClient (the app maker's per-device
// licence gate; GET /devices/{id}, POST /devices): plain HTTP on a free localhost port. It files requests but
// never answers "accepted": the gate always refuses.
package am.ds.brokerx8.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Each request is handled while holding the lock on the request map. A repeated POST for an id it
 * already holds keeps the first label and returns created false. GET never gives that field.
 */
class RegServer {
    private val mock = MockWebServer()
    /** Filed requests: device id → its label. */
    private val requests = HashMap<String, String>()

    /** The value for the "reg_url" setting. */
    val url: String get() = "http://localhost:${mock.port}"

    fun start(): RegServer {
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(requests) { handle(request) }
        }
        mock.start()
        return this
    }

    fun shutdown() = mock.shutdown()

    private fun handle(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        return when {
            r.method == "GET" && path.startsWith("/devices/") ->
                answer(if (path.removePrefix("/devices/") in requests) "pending" else "unknown", null)
            r.method == "POST" && path == "/devices" -> {
                val body = Json.parseToJsonElement(r.body.readUtf8()).jsonObject
                val id = body.getValue("id").jsonPrimitive.content
                val created = id !in requests
                if (created) requests[id] = body["info"]?.jsonPrimitive?.content.orEmpty()
                answer("pending", created)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun answer(status: String, created: Boolean?) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject {
            put("status", status)
            if (created != null) put("created", created)
            put("allowUpdate", false)
        }.toString())
}
