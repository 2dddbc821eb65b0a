// Stand-in for the update source behind data.Updater (the app maker's; GET /version.json, then the file): plain
// HTTP on a free localhost port serving a version record and the file it names, with its sha256.
package am.ds.brokerx8.stubs

import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Content is fixed at construction and depends only on versionName, so servers with equal names
 * give equal bytes and sha256. Paths other than version.json and the named file get 404.
 */
class UpdateServer(
    val versionCode: Long = 1000,
    val versionName: String = "9.0.0",
) {
    private val mock = MockWebServer()
    val file = "broker-$versionName.apk"
    /** The file's content: a few KB of bytes made from the version name. */
    val bytes: ByteArray = ByteArray(4096) { (it * 31 + versionName.hashCode()).toByte() }
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The value for the "update_url" setting. */
    val url: String get() = "http://localhost:${mock.port}"

    fun start(): UpdateServer {
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/version.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                    buildJsonObject {
                        put("versionCode", versionCode); put("versionName", versionName)
                        put("file", file); put("size", bytes.size); put("sha256", sha256)
                    }.toString())
                "/$file" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(bytes))
                else -> MockResponse().setResponseCode(404)
            }
        }
        mock.start()
        return this
    }

    fun shutdown() = mock.shutdown()
}
