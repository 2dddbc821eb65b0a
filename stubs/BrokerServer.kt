// Stand-in for the broker server, the app's backend that data/net/Api.kt talks to: HTTPS with a
// self-signed certificate made at start, every /api endpoint Api.kt calls, data kept in memory and
// seeded from stubs/seed.json (photos from stubs/photos/).
package am.ds.brokerx8.stubs

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.CertificatePinner
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class BrokerServer {
    private val mock = MockWebServer()
    private val cert = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()

    /** The certificate pin, "sha256/" + base64 of the SubjectPublicKeyInfo hash. */
    val pin: String = CertificatePinner.pin(cert.certificate)
    val url: String get() = "https://localhost:${mock.port}"
    /** The text of the setup QR code. */
    val qrConfig: String
        get() = buildJsonObject { put("v", 1); putJsonArray("urls") { add(url) }; put("pin", pin) }.toString()

    /** What /api/health reports as the database state. */
    @Volatile var database = true

    fun start(): BrokerServer {
        mock.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@BrokerServer) {
                try { handle(request) } catch (e: Exception) { problem(400, "Bad request: ${e.message}") }
            }
        }
        mock.start()
        return this
    }

    fun shutdown() = mock.shutdown()

    // ------------------------------------------------------------------ data

    private class Stock(var quant: Double, var reserved: Double = 0.0)
    private class Partner(val row: JsonObject, var debt: Double, var waiting: Double = 0.0)
    private class Line(val itemId: Int, val quant: Double, val price: Double)
    private class Doc(
        val uuid: String, val id: Int, val kind: String, val partnerId: Int, val date: String,
        val lines: List<Line>, var state: String, var paid: Double = 0.0,
    ) {
        val total get() = r2(lines.sumOf { it.quant * it.price })
        val number get() = (if (kind == "return") "R-" else "Z-") + id
    }
    private class Payment(val partnerId: Int, val amount: Double, val date: String, val parts: JsonArray)

    private val seed = Json.parseToJsonElement(resource("/seed.json").decodeToString()).jsonObject
    private val users = seed.list("users").associateBy { it.str("login") }
    private val items = seed.list("items").associateBy { it.int("id") }
    private val stock = seed.list("stock").associate { it.int("itemId") to Stock(it.dbl("quant")) }.toMutableMap()
    private val partners = seed.list("partners").associate {
        it.int("id") to Partner(JsonObject(it - "debt" - "broker"), it.dbl("debt"))
    }
    private val brokerOf = seed.list("partners").associate { it.int("id") to it["broker"]?.jsonPrimitive?.intOrNull }
    private val photos = seed.list("photos").associate { it.int("itemId") to resource("/photos/" + it.str("file")) }
    private var nextId = 1000
    private val docs = seed.list("orders").map {
        Doc(it.str("uuid"), nextId++, it.str("kind"), it.int("partnerId"), it.str("date"),
            it.list("lines").map { l -> Line(l.int("itemId"), l.dbl("quant"), l.dbl("price")) },
            it.str("state"), it["paid"]?.jsonPrimitive?.double ?: 0.0)
    }.toMutableList()
    private val payments = LinkedHashMap<String, Payment>()
    private val tokens = HashMap<String, String>()
    private val failures = HashMap<String, Int>()

    /** Sets a waiting order or return to "processed" or "deleted", as the office would. */
    fun setState(uuid: String, state: String) = synchronized(this) {
        val d = docs.first { it.uuid == uuid }
        if (d.state != "waiting") return@synchronized
        val p = partners.getValue(d.partnerId)
        for (l in d.lines) {
            val s = stock.getOrPut(l.itemId) { Stock(0.0) }
            if (d.kind == "order") {
                s.reserved -= l.quant
                if (state == "processed") s.quant -= l.quant
            } else if (state == "processed") s.quant += l.quant
        }
        if (d.kind == "order") p.waiting = r2(p.waiting - d.total)
        if (state == "processed") p.debt = r2(p.debt + if (d.kind == "order") d.total else -d.total)
        d.state = state
    }

    /** Sets an item's stock, as a delivery to the warehouse would. */
    fun setStock(itemId: Int, quant: Double) = synchronized(this) { stock.getOrPut(itemId) { Stock(0.0) }.quant = quant }

    // ------------------------------------------------------------------ routing

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        val post = r.method == "POST"
        val body by lazy { Json.parseToJsonElement(r.body.readUtf8()).jsonObject }
        if (path == "/api/health") return ok(buildJsonObject {
            put("status", if (database) "ok" else "degraded"); put("version", "stub-1"); put("database", database); put("schema", database)
        })
        if (path == "/api/auth/login" && post) return login(body)
        val login = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return problem(401, "The session has expired, sign in again")
        val user = users.getValue(login)
        val seg = path.removePrefix("/api/").split('/')
        return when {
            path == "/api/auth/logout" && post -> { tokens.remove(r.getHeader("Authorization")!!.removePrefix("Bearer ")); ok(JsonObject(emptyMap())) }
            path == "/api/me" -> ok(userInfo(user))
            seg[0] == "sync" && seg.size == 2 && post -> sync(seg[1], user, body)
            path == "/api/orders" && post -> accept(body, "order", user)
            path == "/api/returns" && post -> accept(body, "return", user)
            path == "/api/orders/status" && post -> {
                val wanted = body["uuids"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet()
                ok(JsonArray(docs.filter { it.uuid in wanted && visible(it.partnerId, user) }.map { d ->
                    buildJsonObject { put("uuid", d.uuid); put("orderId", d.id); put("ordnum", d.number); put("state", d.state) }
                }))
            }
            seg[0] == "orders" && seg.size == 3 && seg[2] == "lines" -> {
                val d = docs.find { it.id == seg[1].toIntOrNull() && visible(it.partnerId, user) }
                    ?: return problem(404, "No such order")
                ok(JsonArray(d.lines.map { l ->
                    buildJsonObject { put("itemId", l.itemId); put("name", name(l.itemId)); put("quant", l.quant); put("price", l.price) }
                }))
            }
            path == "/api/payments" && post -> payment(body, user)
            seg[0] == "partners" && seg.size == 3 -> {
                val p = seg[1].toIntOrNull()?.takeIf { visible(it, user) }?.let { partners[it] }
                    ?: return problem(404, "No such partner")
                partnerPath(p, seg[2], url.queryParameter("take")?.toInt() ?: 50,
                    url.queryParameter("from").orEmpty(), url.queryParameter("to").orEmpty())
            }
            seg[0] == "photos" && seg.size == 2 -> photos[seg[1].toIntOrNull()]
                ?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it)) }
                ?: problem(404, "No photo")
            else -> problem(404, "Not found: ${r.method} $path")
        }
    }

    private fun login(b: JsonObject): MockResponse {
        val login = b.str("login")
        if ((failures[login] ?: 0) >= MAX_FAILURES) return problem(429, "Too many attempts, try again later")
        val user = users[login]
        if (user == null || user.str("password") != b.str("password")) {
            failures[login] = (failures[login] ?: 0) + 1
            return problem(401, "Wrong login or password")
        }
        failures.remove(login)
        val token = UUID.randomUUID().toString()
        tokens[token] = login
        return ok(buildJsonObject { put("token", token); put("user", userInfo(user)) })
    }

    private fun userInfo(u: JsonObject) = buildJsonObject {
        put("login", u.str("login")); put("brokerId", u.int("brokerId"))
        put("settings", u["settings"] ?: JsonObject(emptyMap())); put("stopOnOverdue", u["stopOnOverdue"] ?: JsonPrimitive(false))
    }

    private fun visible(partnerId: Int, user: JsonObject) =
        partnerId in partners && (brokerOf[partnerId] == null || brokerOf[partnerId] == user.int("brokerId"))

    private fun name(itemId: Int) = items[itemId]?.str("name") ?: "#$itemId"

    // ------------------------------------------------------------------ sync

    private fun sync(dataset: String, user: JsonObject, b: JsonObject): MockResponse {
        val rows: List<Pair<Int, JsonObject>> = when (dataset) {
            "items" -> items.entries.map { it.key to it.value }
            "stock" -> stock.entries.sortedBy { it.key }.map { (id, s) ->
                id to buildJsonObject { put("itemId", id); put("quant", s.quant); put("reserved", s.reserved) }
            }
            "partners" -> partners.filterKeys { visible(it, user) }.map { (id, p) ->
                id to JsonObject(p.row + ("debt" to JsonPrimitive(p.debt)) + ("waiting" to JsonPrimitive(p.waiting)))
            }
            "photos" -> photos.entries.map { (id, bytes) ->
                id to buildJsonObject { put("itemId", id); put("version", sha256(bytes).take(12)) }
            }
            else -> return problem(404, "No dataset $dataset")
        }
        val size = if (dataset == "stock") 200 else 100
        val blocks = rows.groupBy({ it.first / size }, { it.second }).mapValues { JsonArray(it.value) }
        val known = b["blocks"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
        val hashes = blocks.mapValues { sha256(it.value.toString().encodeToByteArray()).take(16) }
        return ok(buildJsonObject {
            put("dataset", dataset); put("blockSize", size); put("totalBlocks", blocks.size)
            put("totalRows", rows.size); put("serverTimeUtc", Instant.now().toString())
            putJsonArray("changed") {
                for ((n, rs) in blocks) if (known[n.toString()] != hashes[n]) addJsonObject {
                    put("number", n); put("hash", hashes[n]); put("rows", rs)
                }
            }
            putJsonArray("removed") { known.keys.mapNotNull { it.toIntOrNull() }.filter { it !in blocks }.forEach { add(it) } }
        })
    }

    // ------------------------------------------------------------------ documents

    private fun accept(b: JsonObject, kind: String, user: JsonObject): MockResponse {
        val uuid = b.str("uuid")
        docs.find { it.uuid == uuid }?.let { return ok(result(it, true)) }
        val pid = b.int("partnerId")
        if (!visible(pid, user)) return problem(400, "Unknown partner $pid")
        val rows = b.list("lines")
        if (rows.isEmpty()) return problem(400, "The document has no lines")
        val left = if (kind == "return") returnable(pid) else emptyMap()
        val lines = rows.map { l ->
            val id = l.int("itemId"); val q = l.dbl("quant")
            if (id !in items) return problem(400, "Unknown item $id")
            if (q <= 0) return problem(400, "${name(id)}: the quantity must be above zero")
            if (kind == "order") {
                val free = stock[id]?.let { it.quant - it.reserved } ?: 0.0
                if (q > free + 1e-9) return problem(400, "${name(id)}: only ${fmt(free)} in stock, ordered ${fmt(q)}")
                Line(id, q, l.dbl("price"))
            } else {
                val r = left[id]
                if (r == null || q > r.left + 1e-9) return problem(400, "${name(id)}: only ${fmt(r?.left ?: 0.0)} can be returned")
                Line(id, q, r.price)
            }
        }
        val d = Doc(uuid, nextId++, kind, pid, LocalDate.now().toString(), lines, "waiting")
        docs += d
        if (kind == "order") {
            lines.forEach { stock.getValue(it.itemId).reserved += it.quant }
            partners.getValue(pid).let { it.waiting = r2(it.waiting + d.total) }
        }
        return ok(result(d, false))
    }

    private fun result(d: Doc, duplicate: Boolean) = buildJsonObject {
        put("uuid", d.uuid); put("orderId", d.id); put("ordnum", d.number); put("duplicate", duplicate)
    }

    private class Returnable(val price: Double, val bought: Double, val returned: Double, val lastSale: String) {
        val left get() = bought - returned
    }

    /** Per item: what the partner got on processed orders, less what is returned or being returned. */
    private fun returnable(pid: Int): Map<Int, Returnable> {
        val own = docs.filter { it.partnerId == pid && it.state != "deleted" }
        val sold = own.filter { it.kind == "order" && it.state == "processed" }
        return sold.flatMap { d -> d.lines.map { d to it } }.groupBy { it.second.itemId }.mapValues { (id, ls) ->
            val last = ls.maxBy { it.first.date }
            Returnable(last.second.price, ls.sumOf { it.second.quant },
                own.filter { it.kind == "return" }.sumOf { d -> d.lines.filter { it.itemId == id }.sumOf { it.quant } },
                last.first.date)
        }
    }

    private fun openOrders(pid: Int) =
        docs.filter { it.partnerId == pid && it.kind == "order" && it.state == "processed" && it.total - it.paid > 0.005 }

    private fun partnerPath(p: Partner, what: String, take: Int, from: String, to: String): MockResponse {
        val pid = p.row.int("id")
        return when (what) {
            "orders", "returns" -> ok(JsonArray(
                docs.filter { it.partnerId == pid && it.kind == what.dropLast(1) }.sortedByDescending { it.id }.take(take).map { d ->
                    buildJsonObject {
                        put("orderId", d.id); put("ordnum", d.number); put("orderDate", d.date)
                        put("total", d.total); put("state", d.state); put("lines", d.lines.size)
                    }
                }))
            "returnable" -> ok(JsonArray(returnable(pid).filterValues { it.left > 0.0 }.map { (id, r) ->
                buildJsonObject {
                    put("itemId", id); put("name", name(id)); put("price", r.price); put("bought", r.bought)
                    put("returned", r.returned); put("left", r.left); put("lastSale", r.lastSale)
                }
            }))
            "open-orders" -> ok(JsonArray(openOrders(pid).map { d ->
                buildJsonObject {
                    put("orderId", d.id); put("ordnum", d.number); put("orderDate", d.date)
                    put("total", d.total); put("rest", r2(d.total - d.paid))
                }
            }))
            "report" -> report(p, pid, from, to)
            else -> problem(404, "Not found: $what")
        }
    }

    private class Move(val date: String, val kind: String, val number: String?, val amount: Double, val sign: Int)

    /** Balance movements; the opening balance is what makes the sum of all of them the current debt. */
    private fun report(p: Partner, pid: Int, from: String, to: String): MockResponse {
        val moves = docs.filter { it.partnerId == pid && it.state == "processed" }.map {
            if (it.kind == "order") Move(it.date, "sale", it.number, it.total, 1) else Move(it.date, "return", it.number, it.total, -1)
        } + payments.values.filter { it.partnerId == pid }.map { Move(it.date, "pay_in", null, it.amount, -1) }
        val sum = { ms: List<Move> -> ms.sumOf { it.amount * it.sign } }
        val begin = r2(p.debt - sum(moves) + sum(moves.filter { it.date < from }))
        val inRange = moves.filter { it.date >= from && it.date <= to }.sortedBy { it.date }
        val total = { k: String -> r2(inRange.filter { it.kind == k }.sumOf { it.amount }) }
        val end = r2(begin + sum(inRange))
        return ok(buildJsonObject {
            put("from", from); put("to", to); put("begin", begin); put("sales", total("sale")); put("in", 0.0)
            put("returns", total("return")); put("payIn", total("pay_in")); put("payOut", 0.0); put("end", end)
            putJsonArray("rows") {
                addJsonObject { put("date", from); put("kind", "begin"); put("amount", begin) }
                inRange.forEach { m -> addJsonObject { put("date", m.date); put("kind", m.kind); put("number", m.number); put("amount", m.amount) } }
                addJsonObject { put("date", to); put("kind", "balance"); put("amount", end) }
            }
        })
    }

    /** A payment settles the oldest open orders first; what is left over is a part of its own. */
    private fun payment(b: JsonObject, user: JsonObject): MockResponse {
        val uuid = b.str("uuid")
        payments[uuid]?.let { return ok(payResult(it, true)) }
        val pid = b.int("partnerId")
        if (!visible(pid, user)) return problem(400, "Unknown partner $pid")
        val amount = b.dbl("amount")
        if (amount <= 0) return problem(400, "The amount must be above zero")
        var rest = amount
        val parts = buildJsonArray {
            for (d in openOrders(pid)) {
                if (rest <= 0.005) break
                val a = r2(min(rest, d.total - d.paid))
                d.paid += a; rest = r2(rest - a)
                addJsonObject { put("paymentId", nextId++); put("orderId", d.id); put("ordnum", d.number); put("amount", a) }
            }
            if (rest > 0.005) addJsonObject { put("paymentId", nextId++); put("orderId", JsonNull); put("amount", rest) }
        }
        val p = partners.getValue(pid)
        p.debt = r2(p.debt - amount)
        return ok(payResult(Payment(pid, amount, LocalDate.now().toString(), parts).also { payments[uuid] = it }, false))
    }

    private fun payResult(pay: Payment, duplicate: Boolean) = buildJsonObject {
        put("rows", pay.parts); put("duplicate", duplicate); put("debt", partners.getValue(pay.partnerId).debt)
    }

    // ------------------------------------------------------------------ helpers

    private fun ok(json: JsonElement) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    private fun problem(code: Int, detail: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/problem+json")
        .setBody(buildJsonObject { put("title", if (code == 400) "Refused" else "Error $code"); put("detail", detail); put("status", code) }.toString())

    private fun resource(name: String): ByteArray =
        BrokerServer::class.java.getResourceAsStream(name)?.use { it.readBytes() } ?: error("Missing stub data $name")

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    companion object {
        private const val MAX_FAILURES = 3

        private fun r2(v: Double) = (v * 100).roundToLong() / 100.0
        private fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        private fun JsonObject.str(k: String) = getValue(k).jsonPrimitive.content
        private fun JsonObject.int(k: String) = getValue(k).jsonPrimitive.int
        private fun JsonObject.dbl(k: String) = getValue(k).jsonPrimitive.doubleOrNull ?: 0.0
        private fun JsonObject.list(k: String) = getValue(k).jsonArray.map { it.jsonObject }
    }
}
