/*
 * Stand-in for the CALRETEC server, for the tests and the start command: it serves the games, a
 * search over them, the announcements and the subscription plan from calretec-data.json on
 * 127.0.0.1, keeps each account's support messages and images, and stands in for two outside
 * services. Google sign-in: it turns the ID token it is sent into the account and a session token
 * WITHOUT checking the token's signature. PayPal: a checkout records an order and answers an
 * approval url; the order stays unpaid.
 */
package net.calretec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID

class CalretecStubServer(dataFile: File = File("stubs/calretec-data.json")) {
    private val data = JSONObject(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = mutableMapOf<String, JSONObject>()
    private val messages = mutableMapOf<String, MutableList<JSONObject>>()
    private val attachments = mutableMapOf<Int, Triple<String, String, ByteArray>>()
    val orders = mutableListOf<JSONObject>()
    private var nextId = 1

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                answer(exchange, 400, JSONObject().put("error", e.message ?: "Bad request"))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        when {
            path == "/api/games" -> answer(exchange, 200, JSONObject().put("games", data.getJSONArray("games")))
            path == "/api/games/search" -> {
                val query = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("q="), "UTF-8")
                val games = data.getJSONArray("games").objects().filter { game ->
                    listOf("title", "type", "platform").any { game.getString(it).contains(query, ignoreCase = true) }
                }
                answer(exchange, 200, JSONObject().put("games", JSONArray(games)))
            }
            path == "/api/announcements" ->
                answer(exchange, 200, JSONObject().put("announcements", data.getJSONArray("announcements")))
            path == "/api/auth/google" && post -> signIn(exchange)
            else -> {
                val account = exchange.requestHeaders.getFirst("Authorization")
                    ?.removePrefix("Bearer ")?.let { sessions[it] }
                    ?: return answer(exchange, 401, JSONObject().put("error", "Sign in first."))
                authorized(exchange, path, post, account)
            }
        }
    }

    private fun signIn(exchange: HttpExchange) {
        val idToken = JSONObject(exchange.requestBody.reader().readText()).getString("id_token")
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(idToken.split(".")[1])))
        val account = JSONObject()
            .put("name", claims.optString("name"))
            .put("email", claims.getString("email"))
            .put("avatar", claims.optString("picture"))
            .put("type", "free")
            .put("label", data.getString("free_label"))
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        answer(exchange, 200, JSONObject().put("token", token).put("account", account))
    }

    private fun authorized(exchange: HttpExchange, path: String, post: Boolean, account: JSONObject) {
        val email = account.getString("email")
        val inbox = messages.getOrPut(email) { mutableListOf() }
        when {
            path == "/api/account" -> answer(exchange, 200, JSONObject().put("account", account))
            path == "/api/subscription/plan" -> answer(exchange, 200, JSONObject().put("plan", data.getJSONObject("plan")))
            path == "/api/subscription/checkout" && post -> {
                val planId = JSONObject(exchange.requestBody.reader().readText()).getString("plan_id")
                require(planId == data.getJSONObject("plan").getString("id")) { "Unknown plan." }
                val order = JSONObject().put("id", nextId++).put("plan_id", planId).put("email", email)
                    .put("status", "CREATED")
                orders += order
                answer(exchange, 200, JSONObject().put("order_id", order.getInt("id"))
                    .put("approval_url", "$url/paypal/approve?order=${order.getInt("id")}"))
            }
            path == "/api/support/messages" && post -> {
                val parts = multipart(exchange)
                val text = parts["message"]?.second?.let { String(it) }.orEmpty()
                val image = parts["image"]?.takeIf { it.second.isNotEmpty() }
                require(text.isNotBlank() || image != null) { "Write a message or attach an image." }
                val files = JSONArray()
                if (image != null) {
                    val id = nextId++
                    attachments[id] = Triple(email, image.first, image.second)
                    files.put(JSONObject().put("id", id).put("url", "$url/api/support/attachments/$id"))
                }
                val message = JSONObject().put("id", nextId++).put("message", text).put("sender", "user")
                    .put("created_at", Instant.now().toString()).put("attachments", files)
                inbox += message
                answer(exchange, 200, JSONObject().put("message", message))
            }
            path == "/api/support/messages" -> answer(exchange, 200, JSONObject().put("messages", JSONArray(inbox)))
            path.startsWith("/api/support/attachments/") -> {
                val (_, type, bytes) = attachments[path.substringAfterLast("/").toIntOrNull()]
                    ?.takeIf { it.first == email }
                    ?: return answer(exchange, 404, JSONObject().put("error", "No such attachment."))
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            else -> answer(exchange, 404, JSONObject().put("error", "Not found."))
        }
    }

    /** The parts of a multipart/form-data body by name: their content type and bytes. */
    private fun multipart(exchange: HttpExchange): Map<String, Pair<String, ByteArray>> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val type = Regex("Content-Type: (\\S+)").find(head)?.groupValues?.get(1) ?: "text/plain"
            name to (type to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun answer(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
