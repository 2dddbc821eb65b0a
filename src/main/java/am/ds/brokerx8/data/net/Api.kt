/*
 * Sends the app's requests to the configured server and decodes the JSON replies. Each endpoint
 * method builds a path and an optional JSON body and passes them to call, which hands off to
 * request on the IO dispatcher. request reads the server config from Prefs and reuses one client
 * for its pin. It tries the remembered active address first and then the others, and saves the
 * address that succeeds. A transport IOException moves on to the next address, while an
 * ApiException from a server reply stops at once; test checks a config that is not yet saved.
 */
package am.ds.brokerx8.data.net

import am.ds.brokerx8.data.Prefs
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API клиент. Базовые адреса и cert-pin берутся из текущего [ServerConfig] в [Prefs].
 * Активный адрес (failover) хранится в [Prefs].
 */
class Api(private val prefs: Prefs) {

    /**
     * Unknown response fields are ignored, null properties are left out of request JSON, and
     * properties that still hold their defaults are sent anyway.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * The cached client and the pin it was built for; client() rebuilds only when the pin changes.
     */
    private var client: OkHttpClient? = null
    private var clientPin: String? = null

    /**
     * The cached instance is returned while the pin matches; a new pin replaces both fields, so
     * the old client is no longer used.
     */
    private fun client(pin: String): OkHttpClient {
        val c = client
        if (c != null && clientPin == pin) return c
        val fresh = PinnedHttp.client(pin)
        client = fresh
        clientPin = pin
        return fresh
    }

    /** Проверка подключения по адресам из QR: возвращает индекс рабочего адреса и ответ /api/health. */
    suspend fun test(config: ServerConfig): Pair<Int, Health> = withContext(Dispatchers.IO) {
        // A separate client is built from the candidate config, so a test never replaces the
        // cached client of the saved server.
        val c = PinnedHttp.client(config.pin, 4, 10)
        var lastError: IOException? = null
        for ((i, u) in config.urls.withIndex()) {
            try {
                val req = Request.Builder().url("$u/api/health").build()
                val str = execute(c, req)
                // The first address whose health call succeeds gives its index; a body that fails
                // to decode is not an IOException and leaves the loop instead of trying the next
                // address.
                return@withContext i to json.decodeFromString(Health.serializer(), str)
            } catch (e: IOException) {
                lastError = e // пробуем следующий адрес
            }
        }
        // An empty address list leaves lastError null, so the fallback message is used.
        throw NoConnectionException(lastError ?: IOException("No address in the QR"))
    }

    suspend fun login(request: LoginRequest): LoginResponse =
        call("/api/auth/login", body(LoginRequest.serializer(), request),
            auth = false, LoginResponse.serializer())

    suspend fun logout() {
        // An empty body makes this a POST, and the null deserializer makes call return Unit.
        call<Unit>("/api/auth/logout", "".toRequestBody(), auth = true, null)
    }

    suspend fun me(): UserInfo = call("/api/me", null, auth = true, UserInfo.serializer())

    suspend fun <T> sync(
        dataset: String, known: Map<String, String>, rowSerializer: KSerializer<T>,
    ): SyncResponse<T> = call(
        "/api/sync/$dataset",
        body(SyncRequest.serializer(), SyncRequest(known)),
        auth = true,
        SyncResponse.serializer(rowSerializer),
    )

    suspend fun sendOrder(order: OrderDto): OrderResult =
        call("/api/orders", body(OrderDto.serializer(), order), auth = true, OrderResult.serializer())

    suspend fun orderStatus(uuids: List<String>): List<OrderStatus> = call(
        "/api/orders/status",
        body(OrderStatusRequest.serializer(), OrderStatusRequest(uuids)),
        auth = true, ListSerializer(OrderStatus.serializer()),
    )

    suspend fun partnerOrders(partnerId: Int): List<HistoryOrder> = call(
        "/api/partners/$partnerId/orders?take=50", null, auth = true,
        ListSerializer(HistoryOrder.serializer()),
    )

    suspend fun returnable(partnerId: Int): List<ReturnableItem> = call(
        "/api/partners/$partnerId/returnable", null, auth = true,
        ListSerializer(ReturnableItem.serializer()),
    )

    suspend fun sendReturn(doc: ReturnDto): OrderResult =
        call("/api/returns", body(ReturnDto.serializer(), doc), auth = true, OrderResult.serializer())

    suspend fun partnerReturns(partnerId: Int): List<HistoryOrder> = call(
        "/api/partners/$partnerId/returns?take=50", null, auth = true,
        ListSerializer(HistoryOrder.serializer()),
    )

    suspend fun orderLines(orderId: Int): List<HistoryLine> = call(
        "/api/orders/$orderId/lines", null, auth = true,
        ListSerializer(HistoryLine.serializer()),
    )

    suspend fun sendPayment(payment: PaymentDto): PaymentResult =
        call("/api/payments", body(PaymentDto.serializer(), payment), auth = true, PaymentResult.serializer())

    suspend fun openOrders(partnerId: Int): List<OpenOrder> = call(
        "/api/partners/$partnerId/open-orders", null, auth = true,
        ListSerializer(OpenOrder.serializer()),
    )

    suspend fun report(partnerId: Int, from: String, to: String): PartnerReport = call(
        "/api/partners/$partnerId/report?from=$from&to=$to", null, auth = true,
        PartnerReport.serializer(),
    )

    /**
     * Reads raw bytes instead of a JSON string, so it passes its own block to request; an error
     * status throws with only the HTTP code, and a missing body gives an empty array.
     */
    suspend fun photo(itemId: Int): ByteArray = request("/api/photos/$itemId", null, auth = true) { c, req ->
        c.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "HTTP ${resp.code}")
            resp.body?.bytes() ?: ByteArray(0)
        }
    }

    // ---------------------------------------------------------------- внутреннее

    private fun <T> body(s: KSerializer<T>, value: T): RequestBody =
        json.encodeToString(s, value).toRequestBody(JSON)

    private suspend fun <T> call(
        path: String, body: RequestBody?, auth: Boolean, deser: KSerializer<T>?,
    ): T = request(path, body, auth) { c, req ->
        val str = execute(c, req)
        // The cast is only reached with deser null, which logout uses with T = Unit.
        @Suppress("UNCHECKED_CAST")
        if (deser == null) Unit as T else json.decodeFromString(deser, str)
    }

    /**
     * Общая обёртка запроса с failover по адресам сервера: сначала активный адрес,
     * затем остальные по очереди; сработавший адрес запоминается в [Prefs].
     */
    private suspend fun <T> request(
        path: String, body: RequestBody?, auth: Boolean,
        run: (OkHttpClient, Request) -> T,
    ): T = withContext(Dispatchers.IO) {
        val cfg = prefs.server ?: error("The server is not set up")
        val c = client(cfg.pin)
        // The stored index is clamped into range; with 3 addresses and activeUrl 5, start becomes
        // 2.
        val start = prefs.activeUrl.coerceIn(0, (cfg.urls.size - 1).coerceAtLeast(0))
        var lastError: IOException? = null
        // The active index comes first, then the rest in order: start 2 of 3 gives the order 2, 0,
        // 1.
        for (i in listOf(start) + cfg.urls.indices.filter { it != start }) {
            // A request with a body becomes a POST and one without stays a GET; the bearer header
            // is added only when auth is set and a token is stored.
            val req = Request.Builder().url(cfg.urls[i] + path)
                .apply { if (body != null) post(body) }
                .apply { if (auth) prefs.token?.let { header("Authorization", "Bearer $it") } }
                .build()
            try {
                val result = run(c, req)
                // Prefs is written only when a fallback address, not the active one, succeeded.
                if (i != start) prefs.activeUrl = i
                return@withContext result
            } catch (e: ApiException) {
                throw e // это ответ сервера, а не проблема канала — failover не поможет
            } catch (e: IOException) {
                lastError = e
            }
        }
        throw NoConnectionException(lastError ?: IOException("No server address"))
    }

    /**
     * The whole body is read before the status check so that an error body can still be parsed;
     * use closes the response.
     */
    private fun execute(c: OkHttpClient, req: Request): String = c.newCall(req).execute().use { resp ->
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            // An error body that is not ProblemDetails JSON gives null here, and the message falls
            // back from detail to title to "HTTP <code>".
            val problem = runCatching { json.decodeFromString(ProblemDetails.serializer(), body) }.getOrNull()
            throw ApiException(resp.code, problem?.detail ?: problem?.title ?: "HTTP ${resp.code}")
        }
        body
    }

    companion object {
        /**
         * One media type is shared by every JSON request body.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
