// Stand-in for the backend's marketplace routes (DropApi /market/*, /users/<name>, /me/profile),
// served by DropBackendStub, which hands every such path here. State in memory: listings with
// search, tags and filters, detail, reviews, reports, user pages, publish/edit/unpublish, asset
// upload, "my shares", creator broadcast, the effect stats, and public profiles (none until saved) with
// their avatars (served at /avatars/<user id>). Accounts are DropBackendStub's.
package com.ixlaren.drop.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class MarketRoutes(private val stub: DropBackendStub) {
    class Review(val user: DropBackendStub.User, var rating: Int, var body: String, var at: Long)

    class Listing(val id: String, val owner: DropBackendStub.User, val kind: String, val createdAt: Long) {
        var title = ""
        var description = ""
        var setup = ""
        var tags = listOf<String>()
        var version = ""
        var bundle = JsonObject(emptyMap())
        var assets = listOf<String>()
        var creatorSync = false
        var live = true
        var updatedAt = createdAt
        val downloaders = LinkedHashSet<String>()
        val reviews = LinkedHashMap<String, Review>()
        val reports = ArrayList<String>()
    }

    val listings = LinkedHashMap<String, Listing>()
    val assets = HashMap<String, Pair<String, ByteArray>>()
    val verified = HashSet<String>()
    private val bios = HashMap<String, JsonObject>()
    /** Public profile avatars by user id: the image bytes and their mime type. */
    val avatars = HashMap<String, Pair<ByteArray, String>>()
    private val fxInstalls = HashMap<String, HashSet<String>>()
    private var ids = 1
    private var clock = 1_700_000_000L

    /** Answers [ex] when its path is a market one; false leaves it to the account routes. */
    fun serve(ex: HttpExchange): Boolean {
        val path = ex.requestURI.path.removePrefix("/api/v1")
        if (path.startsWith("/avatars/")) {
            val avatar = synchronized(stub) { avatars[path.removePrefix("/avatars/")] }
            ex.responseHeaders.add("Content-Type", avatar?.second ?: "text/plain")
            ex.sendResponseHeaders(if (avatar == null) 404 else 200, avatar?.first?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> avatar?.let { out.write(it.first) } }
            return true
        }
        if (!path.startsWith("/market") && !path.startsWith("/users/") && path != "/me/profile") return false
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { stub.tokens[it] }
        val (status, out) = try {
            synchronized(stub) {
                if (path == "/market/assets") upload(me, query["name"] ?: "", raw)
                else route(ex.requestMethod, path, query, body(raw), me)
            }
        } catch (e: Exception) {
            400 to err("bad_request", e.message ?: "bad request")
        }
        val bytes = out.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        return true
    }

    private fun body(raw: ByteArray): JsonObject =
        if (raw.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw.decodeToString()).jsonObject

    private fun upload(me: DropBackendStub.User?, name: String, bytes: ByteArray): Pair<Int, JsonObject> {
        me ?: return 401 to err("unauthorized", "sign in first")
        if (bytes.size > 32 * 1024 * 1024) return 413 to err("too_big", "over 32 MB")
        val id = "a" + ids++
        assets[id] = name to bytes
        return 200 to buildJsonObject { put("asset", buildJsonObject { put("id", id) }) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: JsonObject, me: DropBackendStub.User?): Pair<Int, JsonObject> {
        val seg = path.trim('/').split('/')
        val listing = if (seg.size >= 3 && seg[0] == "market" && seg[1] == "listings") listings[seg[2]] else null
        when {
            path == "/market/home" -> return 200 to home()
            path == "/market/tags" -> return 200 to buildJsonObject {
                put("tags", counts(live().flatMap { it.tags })); put("fx", counts(live().flatMap { effects(it) }))
            }
            path == "/market/listings" && method == "GET" -> return 200 to browse(q)
            path == "/market/listings/check" -> {
                val wanted = (body["ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
                return 200 to buildJsonObject { put("listings", JsonArray(live().filter { it.id in wanted }.map(::card))) }
            }
            path == "/market/effects" && method == "GET" -> return 200 to fxStats()
            seg.size == 3 && seg[0] == "market" && seg[1] == "listings" && method == "GET" -> {
                val l = listing?.takeIf { it.live || it.owner === me } ?: return 404 to err("no_listing", "gone")
                return 200 to detail(l)
            }
            seg.size == 4 && seg[3] == "reviews" && method == "GET" -> {
                val l = listing ?: return 404 to err("no_listing", "gone")
                val page = q["page"]?.toIntOrNull() ?: 0
                val all = l.reviews.values.sortedByDescending { it.at }
                return 200 to buildJsonObject {
                    put("reviews", JsonArray(all.drop(page * REVIEWS).take(REVIEWS).map(::review)))
                    put("has_more", all.size > (page + 1) * REVIEWS)
                }
            }
            path.startsWith("/users/") -> {
                val owner = stub.users.values.firstOrNull { it.name == seg[1] } ?: return 404 to err("not_found", "no such creator")
                val out = profile(owner).toMutableMap()
                out["listings"] = JsonArray(live().filter { it.owner === owner }.map(::card))
                return 200 to JsonObject(out)
            }
        }
        me ?: return 401 to err("unauthorized", "sign in first")
        return when {
            path == "/me/profile" && method == "GET" -> 200 to buildJsonObject { put("profile", if (me.id in bios) profile(me) else JsonNull) }
            path == "/me/profile" && method == "PUT" -> {
                val name = (body["username"] as? JsonPrimitive)?.contentOrNull
                if (name != null && name != me.name && stub.users.values.any { it.name == name }) return 409 to err("username_taken", "taken")
                if (name != null) me.name = name
                bios[me.id] = body
                (body["avatar"] as? JsonObject)?.let { a -> avatars[me.id] = java.util.Base64.getDecoder().decode(s(a, "data")) to (s(a, "mime") ?: "image/jpeg") }
                if ((body["remove_avatar"] as? JsonPrimitive)?.booleanOrNull == true) avatars.remove(me.id)
                200 to buildJsonObject { put("profile", profile(me)) }
            }
            path == "/market/mine" -> 200 to buildJsonObject {
                put("listings", JsonArray(listings.values.filter { it.owner === me }.map(::card)))
            }
            path == "/market/effects/installs" -> {
                (body["fx"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    .forEach { fxInstalls.getOrPut(it) { HashSet() }.add(me.id) }
                200 to fxStats()
            }
            path == "/market/listings" && method == "POST" -> {
                val l = Listing("l" + ids++, me, if (s(body, "kind") == "sequence") "sequence" else "profile", ++clock)
                put(l, body)?.let { return it }
                listings[l.id] = l
                200 to buildJsonObject { put("id", l.id); put("listing", card(l)) }
            }
            listing == null -> 404 to err("no_listing", "gone")
            seg.size == 3 && method == "PUT" -> {
                if (listing.owner !== me) return 403 to err("forbidden", "not your listing")
                put(listing, body)?.let { return it }
                listing.live = true
                200 to buildJsonObject { put("listing", card(listing)) }
            }
            seg.size == 3 && method == "PATCH" -> {
                if (listing.owner !== me) return 403 to err("forbidden", "not your listing")
                s(body, "title")?.let { listing.title = it }
                s(body, "description")?.let { listing.description = it }
                s(body, "setup")?.let { listing.setup = it }
                (body["tags"] as? JsonArray)?.let { t -> listing.tags = t.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } }
                listing.updatedAt = ++clock
                200 to ok()
            }
            seg.size == 3 && method == "DELETE" -> {
                if (listing.owner !== me) return 403 to err("forbidden", "not your listing")
                listing.live = false
                200 to ok()
            }
            seg.size == 4 && seg[3] == "download" -> {
                if (!listing.live) return 404 to err("no_listing", "gone")
                listing.downloaders.add(me.id)
                val meta = (listing.bundle["meta"] as? JsonObject).orEmpty() + mapOf(
                    "market" to buildJsonObject { put("listing_id", listing.id); put("version", listing.version) },
                )
                200 to buildJsonObject { put("bundle", JsonObject(listing.bundle + ("meta" to JsonObject(meta)))) }
            }
            seg.size == 4 && seg[3] == "review" && method == "PUT" -> {
                val rating = (body["rating"] as? JsonPrimitive)?.intOrNull ?: 0
                if (rating !in 1..5) return 400 to err("bad_rating", "rating 1-5")
                if (listing.owner === me) return 400 to err("own_listing", "own listing")
                listing.reviews[me.id] = Review(me, rating, s(body, "body") ?: "", ++clock)
                200 to ok()
            }
            seg.size == 4 && seg[3] == "review" && method == "DELETE" ->
                if (listing.reviews.remove(me.id) == null) 404 to err("no_review", "no review") else 200 to ok()
            seg.size == 4 && seg[3] == "report" -> {
                val reason = s(body, "reason")?.trim().orEmpty()
                if (reason.isEmpty() || reason.length > 500) return 400 to err("bad_reason", "bad reason")
                listing.reports.add(reason)
                200 to ok()
            }
            seg.size == 4 && seg[3] == "broadcast" -> {
                if (listing.owner !== me) return 403 to err("forbidden", "not your listing")
                if (!listing.creatorSync) return 409 to err("sync_off", "published without Creator Sync")
                // The action goes to every client socket following the listing (stubs/ClientSockets.kt).
                val action = s(body, "action") ?: "fire"
                if (action !in setOf("fire", "stop", "clear")) return 400 to err("bad_action", "action must be fire, stop or clear")
                val frame = buildJsonObject {
                    put("type", "creator_$action"); put("listing_id", listing.id); put("creator", me.name)
                    s(body, "rule_id")?.let { put("rule_id", it) }
                }
                200 to buildJsonObject { put("sent", stub.sockets.broadcast(listing.id, frame, stub.creatorPicks[listing.id])) }
            }
            else -> 404 to err("not_found", "no route $method $path")
        }
    }

    /** Publish or new version: the checks of the real server, then the listing's fields. */
    private fun put(l: Listing, body: JsonObject): Pair<Int, JsonObject>? {
        val title = s(body, "title")?.trim().orEmpty()
        if (title.isEmpty()) return 400 to err("bad_title", "a title is needed")
        val bundle = body["bundle"] as? JsonObject ?: return 400 to err("bad_bundle", "no bundle")
        if (bundle["profile"] !is JsonObject) return 400 to err("bad_bundle", "the bundle has no profile")
        val assetIds = (body["assets"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        if (assetIds.any { it !in assets }) return 400 to err("bad_asset", "unknown asset")
        l.title = title
        l.description = s(body, "description").orEmpty()
        l.setup = s(body, "setup").orEmpty()
        l.version = s(body, "version").orEmpty()
        l.tags = (body["tags"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        l.bundle = bundle
        l.assets = assetIds
        l.creatorSync = (body["creator_sync"] as? JsonPrimitive)?.booleanOrNull ?: l.creatorSync
        l.updatedAt = ++clock
        return null
    }

    private fun live() = listings.values.filter { it.live }

    private fun browse(q: Map<String, String>): JsonObject {
        val text = q["q"]?.lowercase()
        val tags = q["tag"]?.split(',').orEmpty()
        val fx = q["fx"]?.split(',').orEmpty()
        val found = live().filter { l ->
            (text == null || text in l.title.lowercase() || text in l.description.lowercase()) &&
                l.tags.containsAll(tags) && effects(l).containsAll(fx) &&
                (q["kind"] == null || q["kind"] == l.kind) &&
                (q["creators"] == null || l.owner.id in verified)
        }.let { all ->
            when (q["sort"]) {
                "new" -> all.sortedByDescending { it.createdAt }
                "top" -> all.sortedByDescending { rating(it) }
                else -> all.sortedByDescending { it.downloaders.size }
            }
        }
        val page = q["page"]?.toIntOrNull() ?: 0
        val per = q["per_page"]?.toIntOrNull() ?: 20
        return buildJsonObject {
            put("listings", JsonArray(found.drop(page * per).take(per).map(::card)))
            put("has_more", found.size > (page + 1) * per)
        }
    }

    private fun home() = buildJsonObject {
        val all = live()
        put("trending", JsonArray(all.sortedByDescending { it.downloaders.size }.take(8).map(::card)))
        put("newest", JsonArray(all.sortedByDescending { it.createdAt }.take(8).map(::card)))
        put("top_rated", JsonArray(all.sortedByDescending { rating(it) }.take(8).map(::card)))
        put("top_today", JsonArray(emptyList()))
        put("top_year", JsonArray(all.sortedByDescending { rating(it) }.take(8).map(::card)))
        put("top_creators", JsonArray(all.filter { it.owner.id in verified }.take(8).map(::card)))
        put("tags", counts(all.flatMap { it.tags }))
        put("trending_days", 30)
    }

    private fun detail(l: Listing) = buildJsonObject {
        put("listing", JsonObject(card(l) + mapOf(
            "description" to JsonPrimitive(l.description),
            "setup" to JsonPrimitive(l.setup),
            "assets" to JsonArray(l.assets.map { a ->
                buildJsonObject { put("name", assets.getValue(a).first); put("size", assets.getValue(a).second.size) }
            }),
        )))
        val all = l.reviews.values.sortedByDescending { it.at }
        put("reviews", JsonArray(all.take(REVIEWS).map(::review)))
        put("reviews_has_more", all.size > REVIEWS)
        put("more_from_creator", JsonArray(live().filter { it.owner === l.owner && it !== l }.map(::card)))
        put("similar", JsonArray(live().filter { it !== l && it.tags.any { t -> t in l.tags } }.map(::card)))
    }

    private fun card(l: Listing) = buildJsonObject {
        put("id", l.id); put("title", l.title); put("blurb", l.description.lineSequence().firstOrNull().orEmpty())
        put("owner", l.owner.name); put("owner_verified", l.owner.id in verified)
        put("tags", JsonArray(l.tags.map(::JsonPrimitive))); put("effects", JsonArray(effects(l).map(::JsonPrimitive)))
        put("size_bytes", l.bundle.toString().length + l.assets.sumOf { assets.getValue(it).second.size })
        put("rating_avg", rating(l)); put("rating_count", l.reviews.size); put("downloads", l.downloaders.size)
        put("version", l.version); put("updated_at", l.updatedAt); put("live", l.live)
        put("creator_sync", l.creatorSync); put("kind", l.kind)
    }

    private fun review(r: Review) = buildJsonObject {
        put("user_id", r.user.id); put("username", r.user.name); put("rating", r.rating)
        put("body", r.body); put("updated_at", r.at)
    }

    private fun profile(u: DropBackendStub.User) = buildJsonObject {
        val bio = bios[u.id].orEmpty()
        put("username", u.name); put("bio", s(bio, "bio").orEmpty()); put("long_bio", s(bio, "long_bio").orEmpty())
        put("links", bio["links"] ?: JsonArray(emptyList())); bio["cta"]?.let { put("cta", it) }
        put("verified", u.id in verified)
        if (u.id in avatars) { put("has_avatar", true); put("avatar_url", "${stub.baseUrl}/avatars/${u.id}") }
    }

    private fun fxStats() = buildJsonObject {
        put("fx", JsonArray(fxInstalls.map { (fx, users) ->
            buildJsonObject { put("fx", fx); put("installs", users.size); put("trending", users.size) }
        }))
        put("trending_days", 30)
    }

    /** Effect ids the bundle's steps apply (every "effect" string in it). */
    private fun effects(l: Listing): List<String> {
        val out = LinkedHashSet<String>()
        fun walk(e: JsonElement) {
            when (e) {
                is JsonObject -> e.forEach { (k, v) -> if (k == "effect" && v is JsonPrimitive && v.isString) out.add(v.content) else walk(v) }
                is JsonArray -> e.forEach(::walk)
                else -> {}
            }
        }
        walk(l.bundle["profile"] ?: JsonObject(emptyMap()))
        return out.toList()
    }

    private fun rating(l: Listing) = if (l.reviews.isEmpty()) 0.0 else l.reviews.values.map { it.rating }.average()

    private fun counts(names: List<String>) = buildJsonArray {
        names.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .forEach { (n, c) -> add(buildJsonObject { put("name", n); put("count", c) }) }
    }

    private fun s(o: Map<String, JsonElement>, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
    private fun ok() = buildJsonObject { put("ok", true) }
    private fun err(code: String, message: String) = buildJsonObject { put("error", code); put("message", message) }

    private companion object {
        const val REVIEWS = 10
    }
}
