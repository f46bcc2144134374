// Stand-in for the app's backend (DropApi, https://api.service.example), which can't be had here.
// A small HTTP server on 127.0.0.1 (ephemeral port) built on the JDK's com.sun.net.httpserver,
// state in memory, doing the work of the endpoints the app calls: emailed sign-in codes (the code
// "sent" is kept in [mailLog], never a fixed one), /me, /clients (and a client's push token), /entitlements (unpaid unless a
// test sets [User.premium]), creator applications, friends and friend codes, /control settings, link, pause, viewers,
// kick and blocks (each change of the viewers also sent as a control_viewers frame), Discord (servers, the bot), /keys, /notifications, the integration starts and the Chaster link's token, and friends' remote calls
// relayed over the client websocket /api/v1/client/ws (stubs/ClientSockets.kt). Paths are served with or
// without the /api/v1 prefix. Started by the tests that need it.
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class DropBackendStub : AutoCloseable {
    class User(val id: String, val email: String, val friendCode: String) {
        var name = email.substringBefore('@')
        var premium = false
        var clientId: String? = null
        /** The push token the client last registered (`PATCH /clients/{id}`), null once cleared. */
        var pushToken: String? = null
        /** The Chaster access token of a linked Chaster account (set by the test that links one). */
        var chasterToken: String? = null
        val control = HashMap<String, JsonElement>()
        var linkUrl = ""
        var pausedUntil = 0L
        val viewers = ArrayList<JsonObject>()
        val blocks = LinkedHashMap<String, Long>()
        /** The API keys: id, label, created_at, revoked, and except_senders (the user ids the key may not fire for). */
        val keys = ArrayList<MutableMap<String, Any>>()
        val notifications = ArrayList<JsonObject>()
        var lastSeenId = 0L
        /** The creator application this account sent, if any. */
        var creatorApplication: String? = null
        /** The Discord servers of the linked Discord account ({guild_id, name, ...}), and the one the bot is in. */
        val guilds = ArrayList<JsonObject>()
        var discordBot: String? = null
    }

    /** A friendship seen from [owner]: whether [owner] lets [friend] trigger or dom. */
    class Grant(var allowTrigger: Boolean = false, var allowDom: Boolean = false)

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, User>()
    private val pendingCodes = HashMap<String, String>()

    /** The mail the stand-in "sent": one line per sign-in code. */
    val mailLog = ArrayList<String>()
    val friends = HashMap<Pair<String, String>, Grant>()

    /** Creator Sync: the followers a listing's fires reach; no entry means all of them. */
    val creatorPicks = HashMap<String, MutableSet<String>>()
    private val ids = AtomicLong(1)

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> synchronized(this@DropBackendStub) { serve(ex) } }
        start()
    }

    /** The front door on the public port: the client websocket, everything else to [server]. */
    val sockets = ClientSockets(server.address.port) { token -> synchronized(this) { tokens[token]?.id } }

    val baseUrl: String get() = "http://127.0.0.1:${sockets.port}"

    override fun close() {
        sockets.close()
        server.stop(0)
    }

    /** The last code mailed to [email], read from the mail log. */
    fun codeSentTo(email: String): String? =
        mailLog.lastOrNull { it.startsWith("to $email:") }?.substringAfterLast(' ')

    fun user(email: String): User = synchronized(this) { users.getValue(email) }

    /** A backend notification for [email]'s inbox. */
    fun notify(email: String, title: String, body: String) = synchronized(this) {
        user(email).notifications.add(buildJsonObject {
            put("id", ids.getAndIncrement()); put("title", title); put("body", body)
            put("created_at", System.currentTimeMillis())
        })
    }

    /** A guest attaching to [email]'s control link or a friend session. */
    fun attachViewer(email: String, viewerId: String, name: String, via: String) = synchronized(this) {
        user(email).viewers.add(buildJsonObject {
            put("viewer_id", viewerId); put("name", name); put("via", via)
            put("control_session_id", "cs-" + ids.getAndIncrement())
            put("expires_at", System.currentTimeMillis() / 1000 + 3600)
        })
        sendViewers(user(email))
    }

    /** The control_viewers frame the app's control feed reads, sent to [u]'s client socket. */
    private fun sendViewers(u: User) {
        sockets.conns[u.id]?.send(buildJsonObject {
            put("type", "control_viewers"); put("viewers", JsonArray(u.viewers)); put("count", u.viewers.size)
            put("paused_until", u.pausedUntil)
        }.toString())
    }

    /** The marketplace routes (stubs/MarketRoutes.kt). */
    val market = MarketRoutes(this)

    private fun serve(ex: HttpExchange) {
        if (market.serve(ex)) return
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val method = ex.requestMethod
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val (status, out) = try {
            route(method, path, body, me)
        } catch (e: Exception) {
            400 to err("bad_request", e.message ?: "bad request")
        }
        val bytes = out.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: JsonObject, me: User?): Pair<Int, JsonObject> {
        when ("$method $path") {
            "POST /auth/otp/request" -> {
                val email = body.s("email") ?: ""
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return 400 to err("bad_email", "bad email")
                val code = "%06d".format(Random.nextInt(1_000_000))
                pendingCodes[email] = code
                mailLog.add("to $email: your Sub Control code is $code")
                return 200 to ok()
            }
            "POST /auth/otp/verify" -> {
                val email = body.s("email") ?: ""
                if (pendingCodes[email] == null || pendingCodes[email] != body.s("code")) {
                    return 400 to err("invalid_code", "that code is wrong or expired")
                }
                pendingCodes.remove(email)
                val user = users.getOrPut(email) { User("u" + ids.getAndIncrement(), email, friendCode()) }
                val token = UUID.randomUUID().toString()
                tokens[token] = user
                return 200 to buildJsonObject { put("token", token); put("user", buildJsonObject { put("email", email) }) }
            }
        }
        me ?: return 401 to err("unauthorized", "sign in first")
        val seg = path.trim('/').split('/')
        return when {
            path == "/me" && method == "GET" -> 200 to buildJsonObject {
                put("user_id", me.id); put("email", me.email); put("friend_code", me.friendCode)
                put("settings", buildJsonObject { put("puppyclicker_enabled", false) })
                put("entitlements", entitlements(me))
                put("control", controlSettings(me))
            }
            path == "/me" && method == "DELETE" -> {
                users.remove(me.email); tokens.values.removeAll { it === me }
                200 to ok()
            }
            path == "/clients" && method == "POST" -> {
                me.clientId = "c" + ids.getAndIncrement()
                200 to buildJsonObject { put("client_id", me.clientId) }
            }
            path == "/clients/${me.clientId}" && method == "PATCH" -> {
                me.pushToken = (body["push_token"] as? JsonPrimitive)?.contentOrNull
                200 to ok()
            }
            path == "/entitlements" || path == "/entitlements/refresh" -> 200 to entitlements(me)
            path == "/creator/apply" && method == "POST" -> {
                val pitch = body.s("pitch")?.trim().orEmpty()
                if (pitch.isEmpty()) return 400 to err("empty_application", "tell us about yourself")
                me.creatorApplication = pitch
                200 to ok()
            }
            path == "/friends" && method == "GET" -> 200 to buildJsonObject {
                put("friends", buildJsonArray {
                    friends.keys.filter { it.first == me.id }.forEach { (_, other) ->
                        val them = users.values.first { it.id == other }
                        val mine = friends.getValue(me.id to other)
                        val theirs = friends.getValue(other to me.id)
                        add(buildJsonObject {
                            put("user_id", other); put("name", them.name)
                            put("allow_trigger", mine.allowTrigger); put("allows_you", theirs.allowTrigger)
                            put("allow_dom", mine.allowDom); put("im_dom", theirs.allowDom); put("dom_offered", false)
                        })
                    }
                })
            }
            path == "/friends" && method == "POST" -> {
                val code = body.s("code") ?: ""
                if (!Regex("[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}").matches(code)) return 400 to err("bad_code", "bad code")
                val them = users.values.firstOrNull { it.friendCode == code } ?: return 404 to err("unknown_code", "no such code")
                if (them === me) return 400 to err("own_code", "own code")
                friends.getOrPut(me.id to them.id) { Grant() }
                friends.getOrPut(them.id to me.id) { Grant() }
                200 to ok()
            }
            // A friend's remote call, relayed over the target's client socket when it lets the caller trigger.
            seg.size == 3 && seg[0] == "friends" && seg[2] == "call" && method == "POST" -> {
                val grant = friends[seg[1] to me.id] ?: return 404 to err("not_friends", "not friends")
                if (!grant.allowTrigger) return 403 to err("not_allowed", "they don't let you trigger")
                val source = buildJsonObject { put("kind", "friend"); put("name", me.name); put("user_id", me.id)
                    put("viewer_id", "friend:" + me.id); put("control_session_id", "fs-" + me.id) }
                val inner = JsonObject((body["body"] as? JsonObject).orEmpty() + ("source" to source))
                sockets.call(seg[1], body.s("method") ?: "", inner) ?: (409 to err("offline", "their app is offline"))
            }
            // Creator Sync console: the listing's followers online and its triggers, and a message to them
            // (fire, stop and clear go through /market/listings/{id}/broadcast, stubs/MarketRoutes.kt).
            seg.size == 4 && seg[0] == "creator" && seg[1] == "listings" -> {
                val listing = market.listings[seg[2]]?.takeIf { it.owner === me } ?: return 404 to err("no_listing", "not your listing")
                if (!listing.creatorSync) return 409 to err("sync_off", "published without Creator Sync")
                if (!listing.live) return 409 to err("not_live", "not published")
                when (seg[3]) {
                    "console" -> 200 to buildJsonObject {
                        val followers = sockets.conns.values.filter { listing.id in it.listings }
                        val picks = creatorPicks[listing.id]
                        put("listeners", followers.size)
                        put("sync_all", picks == null)
                        put("members", JsonArray(followers.map { c ->
                            buildJsonObject {
                                put("id", c.userId); put("name", users.values.first { it.id == c.userId }.name)
                                put("online", true); put("selected", picks == null || c.userId in picks)
                            }
                        }))
                        put("manual", JsonArray(((listing.bundle["profile"] as? JsonObject)?.get("manual_effects") as? JsonArray).orEmpty()
                            .map { r -> buildJsonObject { put("id", (r as JsonObject).s("id")); put("name", r.s("name") ?: r.s("id")) } }))
                    }
                    "select" -> {
                        val followers = sockets.conns.values.filter { listing.id in it.listings }.map { it.userId }
                        when (body.s("mode")) {
                            "all" -> creatorPicks.remove(listing.id)
                            "none" -> creatorPicks[listing.id] = HashSet()
                            "set" -> {
                                val picks = creatorPicks.getOrPut(listing.id) { followers.toHashSet() }
                                val member = body.s("member_id") ?: return 400 to err("bad_member", "member_id is required")
                                if (body.b("on") == true) picks.add(member) else picks.remove(member)
                            }
                            else -> return 400 to err("bad_mode", "mode must be all, none or set")
                        }
                        200 to ok()
                    }
                    "message" -> {
                        val text = body.s("text")?.trim().orEmpty()
                        if (text.isEmpty() || text.length > 240) return 400 to err("bad_message", "empty or too long")
                        val frame = buildJsonObject {
                            put("type", "creator_message"); put("listing_id", listing.id); put("creator", me.name); put("text", text)
                        }
                        200 to buildJsonObject { put("ok", true); put("reached", sockets.broadcast(listing.id, frame)) }
                    }
                    else -> 404 to err("not_found", "no route $method $path")
                }
            }
            seg.size == 2 && seg[0] == "friends" && method == "PATCH" -> {
                val grant = friends[me.id to seg[1]] ?: return 404 to err("not_friends", "not friends")
                body.b("allow_trigger")?.let { grant.allowTrigger = it }
                body.b("allow_dom")?.let { grant.allowDom = it; if (it) grant.allowTrigger = true }
                200 to ok()
            }
            path == "/control/settings" && method == "GET" -> 200 to controlSettings(me)
            path == "/control/settings" && method == "PUT" -> {
                body.forEach { (k, v) -> if (k.endsWith("_level") || v is JsonPrimitive && v.booleanOrNull != null) me.control[k] = v }
                200 to controlSettings(me)
            }
            path == "/control/link/regenerate" -> {
                me.linkUrl = "$baseUrl/c/" + UUID.randomUUID().toString().take(8)
                200 to buildJsonObject { put("url", me.linkUrl) }
            }
            path == "/control/pause" -> {
                me.pausedUntil = body.l("until") ?: 0L
                200 to buildJsonObject { put("paused_until", me.pausedUntil) }
            }
            path == "/control/viewers" -> 200 to buildJsonObject {
                put("viewers", JsonArray(me.viewers)); put("paused_until", me.pausedUntil)
            }
            path == "/control/kick" -> {
                val viewer = body.s("viewer") ?: ""
                if (me.viewers.none { it.s("viewer_id") == viewer }) return 404 to err("no_viewer", "not watching")
                me.viewers.removeAll { it.s("viewer_id") == viewer }
                if (body.b("revoke_friend") == true) friends[me.id to viewer.removePrefix("friend:")]?.allowTrigger = false
                sendViewers(me)
                200 to ok()
            }
            path == "/control/block" || path == "/control/session-block" -> {
                val subject = body.s("subject") ?: return 400 to err("bad_request", "missing subject")
                me.viewers.removeAll { it.s("viewer_id") == subject }
                if (path == "/control/block") me.blocks[subject] = System.currentTimeMillis() / 1000
                sendViewers(me)
                200 to ok()
            }
            path == "/control/blocks" -> 200 to buildJsonObject {
                put("blocks", buildJsonArray {
                    me.blocks.forEach { (s, at) -> add(buildJsonObject { put("subject", s); put("created_at", at) }) }
                })
            }
            seg.size == 3 && seg[0] == "control" && seg[1] == "block" && method == "DELETE" -> {
                if (me.blocks.remove(seg[2]) == null) 404 to err("not_found", "no such block") else 200 to ok()
            }
            path == "/control/discord" -> 200 to buildJsonObject {
                put("mode", "never"); put("bot_available", me.guilds.isNotEmpty())
                me.discordBot?.let { id -> put("bot", buildJsonObject { put("guild_id", id); put("name", "Sub Control") }) }
            }
            path == "/control/discord/guilds" -> 200 to buildJsonObject {
                put("guilds", JsonArray(me.guilds)); put("linked", me.guilds.isNotEmpty())
            }
            path == "/control/discord/bot" && method == "POST" -> {
                val id = body.s("guild_id")
                if (me.guilds.none { it.s("guild_id") == id }) return 404 to err("not_found", "not one of your servers")
                me.discordBot = id
                200 to ok()
            }
            path == "/control/discord/bot" && method == "DELETE" -> { me.discordBot = null; 200 to ok() }
            path == "/keys" && method == "GET" -> 200 to buildJsonObject {
                put("max_active", 3)
                put("keys", buildJsonArray {
                    me.keys.forEach { k ->
                        add(buildJsonObject {
                            put("id", k["id"] as String); put("label", k["label"] as String)
                            put("created_at", k["created_at"] as Long); put("revoked", k["revoked"] as Boolean)
                            // The senders the key may not fire for (user ids), named as their accounts are.
                            put("except_senders", buildJsonArray {
                                (k["except_senders"] as? List<*>).orEmpty().forEach { id ->
                                    val sender = users.values.firstOrNull { it.id == id } ?: return@forEach
                                    add(buildJsonObject { put("id", sender.id); put("display_name", sender.name) })
                                }
                            })
                        })
                    }
                })
            }
            seg[0] == "keys" && !me.premium -> 403 to err("membership_required", "API keys need a membership")
            path == "/keys" && method == "POST" -> {
                val id = "k" + ids.getAndIncrement()
                val key = "drop_" + UUID.randomUUID().toString().replace("-", "")
                me.keys.add(mutableMapOf("id" to id, "label" to (body.s("label") ?: ""), "created_at" to System.currentTimeMillis() / 1000, "revoked" to false))
                200 to buildJsonObject { put("id", id); put("key", key) }
            }
            seg.size == 2 && seg[0] == "keys" && method == "DELETE" -> {
                val k = me.keys.firstOrNull { it["id"] == seg[1] } ?: return 404 to err("not_found", "no such key")
                k["revoked"] = true
                200 to ok()
            }
            path == "/notifications" -> 200 to buildJsonObject {
                put("items", JsonArray(me.notifications.sortedByDescending { it.l("id") }))
                put("last_seen_id", me.lastSeenId)
            }
            path == "/notifications/unread" -> 200 to buildJsonObject {
                put("unread", me.notifications.count { (it.l("id") ?: 0) > me.lastSeenId })
            }
            path == "/notifications/seen" -> {
                me.lastSeenId = maxOf(me.lastSeenId, body.l("last_seen_id") ?: 0)
                200 to ok()
            }
            path == "/notifications/send" -> {
                notify(me.email, "Sub Control", body.s("text") ?: "")
                200 to ok()
            }
            path == "/integrations/chaster/start" -> 200 to buildJsonObject { put("url", "$baseUrl/oauth/chaster") }
            path == "/integrations/chaster/token" -> me.chasterToken?.let {
                200 to buildJsonObject { put("access_token", it); put("expires_at_unix_ms", System.currentTimeMillis() + 3_600_000) }
            } ?: (404 to err("not_linked", "Chaster is not linked"))
            path == "/integrations/chaster" && method == "DELETE" -> { me.chasterToken = null; 200 to ok() }
            path == "/integrations/discord/start" -> 200 to buildJsonObject { put("url", "$baseUrl/oauth/discord") }
            path == "/integrations/itch/start" -> 200 to buildJsonObject {
                put("url", "https://itch.io/oauth"); put("now", System.currentTimeMillis() / 1000); put("pairing", "p" + ids.getAndIncrement())
            }
            else -> 404 to err("not_found", "no route $method $path")
        }
    }

    private fun entitlements(u: User) = buildJsonObject {
        put("premium", u.premium)
        if (u.creatorApplication != null) put("creator", buildJsonObject { put("status", "Application received") })
    }

    private fun controlSettings(u: User) = buildJsonObject {
        for (k in listOf("friends_level", "link_level", "puppyclicker_level")) put(k, (u.control[k] as? JsonPrimitive)?.contentOrNull ?: "nothing")
        u.control.filterKeys { !it.endsWith("_level") }.forEach { (k, v) -> put(k, v) }
        put("paused_until", u.pausedUntil)
        put("link_url", u.linkUrl)
        put("discord_available", u.guilds.isNotEmpty())
    }

    private fun friendCode(): String =
        (1..3).joinToString("-") { (1..5).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }

    private fun ok() = buildJsonObject { put("ok", true) }
    private fun err(code: String, message: String) = buildJsonObject { put("error", code); put("message", message) }
    private fun JsonObject.s(k: String) = (get(k) as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.b(k: String) = (get(k) as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.l(k: String) = (get(k) as? JsonPrimitive)?.longOrNull
}
