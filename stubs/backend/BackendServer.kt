// Stand-in: a working replacement of the shop's backend (its HTTP API), for tests and local runs; state in memory, offers from stubs/backend/offers.json.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID

/**
 * The shop's API as the app calls it. Only the last path segment names the call, so every host
 * the app writes works once its requests reach [start]'s base URL. Callers are told apart by the
 * "Authorization: token <t>" header; every error is a 4xx with {"error": "<text>"}.
 *
 * Order states: 1 made, 2 order number uploaded, 3 order verified by the shop, 4 review picture
 * uploaded, 5 review verified by the shop. The shop's verification is the extra call POST review
 * {order}, which the app never makes.
 */
class BackendServer(private val catalogue: File = File("stubs/backend/offers.json")) {

    private class Offer(
        val id: Int, val title: String, val description: String, val shopName: String,
        val category: Int, val price: Double, val commentPrice: Double, val previewImageUrl: String,
        val destinationUrl: String, val expires: Long, val recommended: Boolean
    )

    private class User(val id: Int, val email: String, val password: String) {
        val likes = LinkedHashSet<Int>()
        var favorites: List<String> = emptyList()
        var notificationToken: String? = null
        var paypal: String? = null
    }

    private class Order(val id: Int, val user: User, val offer: Offer, val createdAt: Long) {
        var state = 1
        var orderNo = ""
        var orderImage = ""
        var commentImage = ""
        var updatedAt = createdAt
        var orderPaid = false
        var commentPaid = false
    }

    /** An order made or moved, shown as a type 0 notification. */
    private class Event(val seq: Int, val order: Order, val title: String, val msg: String, val at: Long)

    private class Withdrawal(val user: User, val paypal: String, val amount: BigDecimal, val at: Long) {
        var pending = true
    }

    private class Part(val name: String, val fileName: String?, val data: ByteArray) {
        val text get() = String(data, Charsets.UTF_8)
    }

    private class ApiError(val status: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val body: Any)

    private var server: HttpServer? = null
    private var startedAt = 0L
    private val random = SecureRandom()

    private var offers: List<Offer> = emptyList()
    private val codes = HashMap<String, String>()
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val orders = ArrayList<Order>()
    private val events = ArrayList<Event>()
    private val withdrawals = ArrayList<Withdrawal>()
    private val searches = LinkedHashMap<String, Pair<String, Int>>()

    /** Loads the catalogue, binds 127.0.0.1 on a free port and returns the base URL. */
    fun start(): String {
        check(server == null) { "already started" }
        synchronized(this) {
            startedAt = now()
            offers = loadCatalogue()
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        val url = "http://127.0.0.1:${http.address.port}"
        println("[backend] listening on $url with ${offers.size} offers from $catalogue")
        return url
    }

    /** The last e-mail code sent to [email] and not used yet, as the log shows it. */
    fun codeFor(email: String): String? = synchronized(this) { codes[email.trim().lowercase()] }

    private fun loadCatalogue(): List<Offer> {
        val array = JSONObject(catalogue.readText()).getJSONArray("offers")
        val list = (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val category = CATEGORIES.indexOf(o.getString("category"))
            require(category >= 0) { "offer ${o.getInt("id")}: unknown category ${o.getString("category")}" }
            Offer(
                o.getInt("id"), o.getString("title"), o.getString("description"), o.getString("shop_name"),
                category + 1, o.getDouble("price"), o.getDouble("comment_price"), o.getString("preview_imge_url"),
                o.getString("destination_url"), startedAt + o.getLong("expires_in"), o.optBoolean("recommended")
            )
        }
        require(list.map { it.id }.toSet().size == list.size) { "offer ids must be unique in $catalogue" }
        return list
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: ApiError) {
            Reply(e.status, JSONObject().put("error", e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JSONObject().put("error", "Server error: $e"))
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Reply {
        val call = ex.requestURI.path.trimEnd('/').substringAfterLast('/')
        val post = ex.requestMethod.equals("POST", ignoreCase = true)
        fun needPost() { if (!post) throw ApiError(405, "$call needs a POST") }
        fun needGet() { if (post) throw ApiError(405, "$call needs a GET") }
        return when (call) {
            "send_email_code" -> { needPost(); sendEmailCode(jsonBody(ex)) }
            "create_user" -> { needPost(); createUser(jsonBody(ex)) }
            "api-token-auth" -> { needPost(); login(jsonBody(ex)) }
            "offers" -> { needPost(); offerPage(caller(ex), jsonBody(ex)) }
            "offer_like" -> { needPost(); like(user(ex), jsonBody(ex)) }
            "orders" -> if (post) createOrder(user(ex), jsonBody(ex)) else orderList(user(ex))
            "order_img" -> { needPost(); uploadOrder(user(ex), multipart(ex)) }
            "comment_img" -> { needPost(); uploadComment(user(ex), multipart(ex)) }
            "notification" -> { needGet(); notifications(caller(ex)) }
            "hot_search_keywords" -> { needGet(); Reply(200, JSONArray(hotKeywords())) }
            "favorite" -> { needPost(); favorite(user(ex), String(ex.requestBody.readBytes(), Charsets.UTF_8)) }
            "notification_token" -> { needPost(); notificationToken(user(ex), jsonBody(ex)) }
            "setting_paypal" -> { needPost(); paypal(user(ex), jsonBody(ex)) }
            "withdraw_request" -> withdraw(user(ex))
            "review" -> { needPost(); review(jsonBody(ex)) }
            else -> throw ApiError(404, "No such call: ${ex.requestURI.path}")
        }
    }

    // ---- accounts

    private fun sendEmailCode(body: JSONObject): Reply {
        val email = email(body, "email")
        if (users.any { it.email == email }) throw ApiError(400, "This e-mail is already registered, please log in")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[email] = code
        println("[backend] e-mail code for $email: $code")
        return Reply(200, JSONObject().put("success", true))
    }

    private fun createUser(body: JSONObject): Reply {
        val email = email(body, "email")
        val password = text(body, "password")
        val code = text(body, "code")
        if (!password.matches(Regex("[a-zA-Z0-9_]{6,}"))) throw ApiError(400, "Please enter at least 6 characters or Numbers")
        if (users.any { it.email == email }) throw ApiError(400, "This e-mail is already registered, please log in")
        if (codes[email] == null || codes[email] != code) throw ApiError(400, "The verification code is wrong")
        codes.remove(email)
        val user = User(users.size + 1, email, password)
        users += user
        return Reply(201, JSONObject().put("token", newToken(user)).put("state", STATE_EMAIL_NO_CHECK))
    }

    private fun login(body: JSONObject): Reply {
        val email = text(body, "email").lowercase()
        val password = text(body, "password")
        val user = users.firstOrNull { it.email == email && it.password == password }
            ?: throw ApiError(400, "Unable to log in with this e-mail and password")
        return Reply(200, JSONObject().put("token", newToken(user)).put("state", STATE_EMAIL_NO_CHECK))
    }

    private fun newToken(user: User): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return token
    }

    /** The caller, or null without an Authorization header; an unknown token is refused. */
    private fun caller(ex: HttpExchange): User? {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return null
        val parts = header.trim().split(Regex("\\s+"))
        if (parts.size != 2 || !parts[0].equals("token", ignoreCase = true)) throw ApiError(401, "Invalid Authorization header")
        return tokens[parts[1]] ?: throw ApiError(401, "Your login has expired, please log in again")
    }

    private fun user(ex: HttpExchange): User = caller(ex) ?: throw ApiError(401, "Please log in first")

    private fun favorite(user: User, body: String): Reply {
        // The app sends List.toString(), e.g. [Accessories, Shoes]; a JSON array of strings is read too.
        val list = body.trim()
        if (!list.startsWith("[") || !list.endsWith("]")) throw ApiError(400, "The body must be a list of categories")
        val names = list.substring(1, list.length - 1).split(",").map { it.trim().trim('"') }.filter { it.isNotEmpty() }
        names.firstOrNull { it !in CATEGORIES }?.let { throw ApiError(400, "Unknown category: $it") }
        user.favorites = names.distinct()
        return Reply(200, JSONArray(user.favorites))
    }

    private fun notificationToken(user: User, body: JSONObject): Reply {
        user.notificationToken = text(body, "token")
        return Reply(200, JSONObject().put("success", true))
    }

    private fun paypal(user: User, body: JSONObject): Reply {
        user.paypal = email(body, "paypal")
        return Reply(200, JSONObject().put("paypal", user.paypal))
    }

    // ---- offers

    private fun offerPage(user: User?, body: JSONObject): Reply {
        val offset = body.optInt("offset", 0)
        val limit = body.optInt("limit", 10)
        if (offset < 0 || limit < 1) throw ApiError(400, "offset must be 0 or more and limit 1 or more")
        val likedOnly = body.optBoolean("is_like", false)
        if (likedOnly && user == null) throw ApiError(401, "Please log in first")
        val query = body.optString("query", "").trim()
        if (query.isNotEmpty() && offset == 0) countSearch(query)
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = offers.filter { offer ->
            val text = "${offer.title} ${offer.description} ${offer.shopName}".lowercase()
            (!likedOnly || offer.id in user!!.likes) && words.all { text.contains(it) }
        }
        val page = found.drop(offset).take(limit)
        return Reply(200, JSONObject()
            .put("last_page", offset + page.size >= found.size)
            .put("data", JSONArray(page.map { offerJson(it, user) })))
    }

    private fun like(user: User, body: JSONObject): Reply {
        val offer = offer(body)
        if (!body.has("like")) throw ApiError(400, "like is missing")
        if (body.getBoolean("like")) user.likes += offer.id else user.likes -= offer.id
        return Reply(200, offerJson(offer, user))
    }

    private fun countSearch(query: String) {
        val key = query.lowercase()
        searches[key] = Pair(searches[key]?.first ?: query, (searches[key]?.second ?: 0) + 1)
    }

    /** The most asked queries (the earlier asked first on a tie), topped up with shop names. */
    private fun hotKeywords(): List<String> {
        val keywords = searches.values.sortedByDescending { it.second }.map { it.first }.take(HOT_KEYWORDS).toMutableList()
        for (shop in offers.map { it.shopName }.distinct()) {
            if (keywords.size >= HOT_KEYWORDS) break
            if (keywords.none { it.equals(shop, ignoreCase = true) }) keywords += shop
        }
        return keywords
    }

    // ---- orders

    private fun createOrder(user: User, body: JSONObject): Reply {
        val offer = offer(body)
        orders.firstOrNull { it.user === user && it.offer === offer }?.let { return Reply(200, orderJson(it)) }
        if (now() >= offer.expires) throw ApiError(400, "This offer has expired")
        val order = Order(orders.size + 1, user, offer, now())
        orders += order
        moved(order, 1, "Order created", "Buy ${offer.title} at ${offer.shopName}, then upload your order number.")
        return Reply(201, orderJson(order))
    }

    private fun orderList(user: User): Reply =
        Reply(200, JSONArray(orders.filter { it.user === user }.reversed().map { orderJson(it) }))

    private fun uploadOrder(user: User, parts: List<Part>): Reply {
        val order = ownOrder(user, parts)
        val number = parts.firstOrNull { it.name == "orderNo" }?.text?.trim().orEmpty()
        if (number.isEmpty()) throw ApiError(400, "Please enter the order number")
        if (order.state != 1) throw ApiError(409, "The order number of this order was already uploaded")
        order.orderNo = number
        parts.firstOrNull { it.name == "file" }?.let { order.orderImage = upload("order", order, it) }
        moved(order, 2, "Order submitted", "Order number $number for ${order.offer.title} is waiting for the shop's check.")
        return Reply(200, orderJson(order))
    }

    private fun uploadComment(user: User, parts: List<Part>): Reply {
        val order = ownOrder(user, parts)
        val file = parts.firstOrNull { it.name == "file" } ?: throw ApiError(400, "Please upload the review screenshot")
        if (order.state != 3) throw ApiError(409, "A review can be uploaded only once the order is verified")
        order.commentImage = upload("comment", order, file)
        moved(order, 4, "Review submitted", "Your review of ${order.offer.title} is waiting for the shop's check.")
        return Reply(200, orderJson(order))
    }

    /** The shop's own check, which the app never calls: state 2 → 3 (order) or 4 → 5 (review). */
    private fun review(body: JSONObject): Reply {
        val id = number(body, "order")
        val order = orders.firstOrNull { it.id == id } ?: throw ApiError(404, "No such order: $id")
        when (order.state) {
            2 -> moved(order, 3, "Order verified", "Your order of ${order.offer.title} is verified: $${money(order.offer.price)} cash back. Upload a review for $${money(order.offer.commentPrice)} more.")
            4 -> moved(order, 5, "Review verified", "Your review of ${order.offer.title} is verified: $${money(order.offer.commentPrice)} cash back.")
            else -> throw ApiError(409, "Order $id is in state ${order.state}; only states 2 and 4 wait for a review")
        }
        return Reply(200, orderJson(order))
    }

    private fun ownOrder(user: User, parts: List<Part>): Order {
        val id = parts.firstOrNull { it.name == "order" }?.text?.trim()?.toIntOrNull() ?: throw ApiError(400, "order is missing")
        return orders.firstOrNull { it.id == id && it.user === user } ?: throw ApiError(404, "No such order: $id")
    }

    private fun upload(kind: String, order: Order, file: Part): String {
        if (file.data.isEmpty()) throw ApiError(400, "The picture is empty")
        return "uploads/$kind-${order.id}-${file.fileName ?: "picture"}"
    }

    /** Puts the order in [state] and records that as a notification for its user. */
    private fun moved(order: Order, state: Int, title: String, msg: String) {
        order.state = state
        order.updatedAt = now()
        events += Event(events.size + 1, order, title, msg, order.updatedAt)
    }

    private fun notifications(user: User?): Reply {
        val list = ArrayList<Triple<Long, Int, JSONObject>>()
        for (event in events.filter { it.order.user === user }) {
            list += Triple(event.at, event.seq, notification(0, event.title, event.msg, event.at, orderJson(event.order)))
        }
        for (offer in offers.filter { it.recommended && now() < it.expires }) {
            val msg = "${offer.title}: $${money(offer.price + offer.commentPrice)} cash back at ${offer.shopName}"
            list += Triple(startedAt, 0, notification(1, "Recommended for you", msg, startedAt, offerJson(offer, user)))
        }
        val sorted = list.sortedWith(compareByDescending<Triple<Long, Int, JSONObject>> { it.first }.thenByDescending { it.second })
        return Reply(200, JSONArray(sorted.map { it.third }))
    }

    private fun notification(type: Int, title: String, msg: String, at: Long, payload: JSONObject) = JSONObject()
        .put("type", type).put("title", title).put("msg", msg)
        .put("payload", payload).put("created_at", at).put("updated_at", at)

    private fun withdraw(user: User): Reply {
        val mine = orders.filter { it.user === user }
        val state = when {
            mine.none { it.state >= 3 } -> "NONE_COMPLETE_ORDER"
            user.paypal == null -> "PAPLY_IS_NULL"
            withdrawals.any { it.user === user && it.pending } -> "ALREADY_PENDDING"
            else -> null
        }
        if (state != null) return Reply(200, JSONObject().put("success", false).put("state", state))
        // The rewards not paid out yet, counted as the wallet counts them.
        var amount = BigDecimal.ZERO
        for (order in mine) {
            if (order.state >= 3 && !order.orderPaid) amount += BigDecimal(order.offer.price.toString())
            if (order.state == 5 && !order.commentPaid) amount += BigDecimal(order.offer.commentPrice.toString())
        }
        withdrawals += Withdrawal(user, user.paypal!!, amount, now())
        println("[backend] withdrawal of $$amount requested by ${user.email} to PayPal ${user.paypal}")
        return Reply(200, JSONObject().put("success", true).put("state", "SUCCESS"))
    }

    // ---- JSON

    private fun offerJson(offer: Offer, user: User?) = JSONObject()
        .put("id", offer.id)
        .put("title", offer.title)
        .put("description", offer.description)
        .put("price", offer.price)
        .put("comment_price", offer.commentPrice)
        .put("state", if (now() < offer.expires) 1 else 0)
        .put("destination_url", offer.destinationUrl)
        .put("expires_date", offer.expires)
        .put("preview_imge_url", offer.previewImageUrl)
        .put("category", offer.category)
        .put("shop_name", offer.shopName)
        .put("is_like", user != null && offer.id in user.likes)

    private fun orderJson(order: Order) = JSONObject()
        .put("id", order.id)
        .put("state", order.state)
        .put("user", order.user.id)
        .put("offer", offerJson(order.offer, order.user))
        .put("order_imge_url", order.orderImage)
        .put("created_at", order.createdAt)
        .put("updated_at", order.updatedAt)
        .put("order_paid", order.orderPaid)
        .put("comment_paid", order.commentPaid)

    // ---- request bodies

    private fun jsonBody(ex: HttpExchange): JSONObject {
        val text = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        if (text.isBlank()) throw ApiError(400, "A JSON body is needed")
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ApiError(400, "The body is not a JSON object")
        }
    }

    private fun text(body: JSONObject, key: String): String {
        val value = if (body.isNull(key)) "" else body.get(key).toString().trim()
        if (value.isEmpty()) throw ApiError(400, "$key is missing")
        return value
    }

    private fun email(body: JSONObject, key: String): String {
        val value = text(body, key).lowercase()
        if (!value.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw ApiError(400, "Please enter the correct email")
        return value
    }

    private fun number(body: JSONObject, key: String): Int =
        text(body, key).toIntOrNull() ?: throw ApiError(400, "$key must be a number")

    private fun offer(body: JSONObject): Offer {
        val id = number(body, "offer")
        return offers.firstOrNull { it.id == id } ?: throw ApiError(404, "No such offer: $id")
    }

    /** The parts of a multipart/form-data body, split at the boundary its Content-Type names. */
    private fun multipart(ex: HttpExchange): List<Part> {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1)
        if (!type.startsWith("multipart/form-data", ignoreCase = true) || boundary == null) {
            throw ApiError(400, "A multipart/form-data body is needed")
        }
        val bytes = ex.requestBody.readBytes()
        // ISO-8859-1 maps each byte to one char, so positions in this text are positions in bytes.
        val raw = String(bytes, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        val parts = ArrayList<Part>()
        var pos = raw.indexOf(delimiter)
        if (pos < 0) throw ApiError(400, "The multipart body has no parts")
        while (true) {
            pos += delimiter.length
            if (raw.startsWith("--", pos)) break
            val headersEnd = raw.indexOf("\r\n\r\n", pos)
            val end = if (headersEnd < 0) -1 else raw.indexOf("\r\n$delimiter", headersEnd)
            if (end < 0) throw ApiError(400, "The multipart body is cut short")
            val disposition = raw.substring(pos, headersEnd).split("\r\n")
                .firstOrNull { it.startsWith("content-disposition:", ignoreCase = true) }.orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (name != null) parts += Part(name, fileName, bytes.copyOfRange(headersEnd + 4, end))
            pos = end + 2
        }
        return parts
    }

    private fun money(value: Double) = BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString()

    private fun now() = System.currentTimeMillis() / 1000

    companion object {
        /** The app's nine categories (bean/Category.kt); an offer's "category" is 1 + its index here. */
        private val CATEGORIES = listOf(
            "Accessories", "Clothing", "Electronics", "Gifts", "Health&Beauty", "Pets", "Shoes", "Sports", "Toys&Kits"
        )
        private const val STATE_EMAIL_NO_CHECK = "email_no_check"
        private const val HOT_KEYWORDS = 10
    }
}
