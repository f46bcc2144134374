package com.ixlaren.drop.market

import com.ixlaren.drop.online.DropApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// The market's wire: the DropApi calls only the market makes, and the readers of its answers.

/** An image or other public file at an absolute [url], fetched without a token; null when it can't be had. */
suspend fun DropApi.fetchPublic(url: String): ByteArray? = withContext(Dispatchers.IO) {
    runCatching {
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.bytes() else null
        }
    }.getOrNull()
}

/** POSTs [bytes] as one file named [name]; answers like [DropApi.call]. */
suspend fun DropApi.postBinary(path: String, name: String, bytes: ByteArray, token: String?): DropApi.ApiResponse =
    withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl$path?name=${DropApi.percentEncode(name)}")
                .post(bytes.toRequestBody(DropApi.OCTET_TYPE))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .header("Accept", "application/json")
                .build()
            http.newCall(req).execute().use { resp ->
                val body = runCatching { DropApi.WIRE.parseToJsonElement(resp.body?.string().orEmpty()) as? JsonObject }.getOrNull()
                DropApi.ApiResponse(resp.code, body, str(body?.get("error")), str(body?.get("message")))
            }
        } catch (e: Exception) {
            DropApi.ApiResponse(status = -1, body = null, error = "offline", message = e.message)
        }
    }

/** A listing's bundle text, from `GET /market/listings/<id>/download`. */
suspend fun DropApi.downloadBundle(listingId: String, token: String?): MarketResult<String> {
    val response = get("/market/listings/$listingId/download", token)
    if (!response.ok) return MarketRepository.err(response)
    val bundle = response.body?.get("bundle") as? JsonObject
        ?: return MarketResult.Err(response.status, message = "that listing's file couldn't be read")
    return MarketResult.Ok(DropApi.WIRE.encodeToString(JsonObject.serializer(), bundle))
}

fun str(el: JsonElement?): String? = (el as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

fun bool(el: JsonElement?): Boolean? = (el as? JsonPrimitive)?.booleanOrNull

fun long(el: JsonElement?): Long? = (el as? JsonPrimitive)?.longOrNull

private fun strings(el: JsonElement?): List<String> = (el as? JsonArray).orEmpty().mapNotNull { str(it) }

/** A listing as the market sends it; null without an id. */
fun parseListing(o: JsonObject): MarketListing? {
    val id = str(o["id"]) ?: return null
    return MarketListing(
    id = id,
    title = str(o["title"]).orEmpty(),
    blurb = str(o["blurb"]).orEmpty(),
    owner = str(o["owner"]).orEmpty(),
    ownerVerified = bool(o["owner_verified"]) ?: false,
    ownerModerator = bool(o["owner_moderator"]) ?: false,
    ownerAdmin = bool(o["owner_admin"]) ?: false,
    avatarUrl = str(o["avatar_url"]),
    bannerUrl = str(o["banner_url"]),
    tags = strings(o["tags"]),
    effects = strings(o["effects"]),
    complexity = long(o["complexity"])?.toInt() ?: 0,
    sizeBytes = long(o["size_bytes"]) ?: 0,
    ratingAvg = (o["rating_avg"] as? JsonPrimitive)?.doubleOrNull?.toFloat() ?: 0f,
    ratingCount = long(o["rating_count"]) ?: 0,
    downloads = long(o["downloads"]) ?: 0,
    version = str(o["version"]).orEmpty(),
    updatedAt = long(o["updated_at"]) ?: 0,
    live = bool(o["live"]) ?: true,
    creatorSync = bool(o["creator_sync"]) ?: false,
    creatorUnlock = bool(o["creator_unlock"]) ?: false,
    kind = if (str(o["kind"]) == "sequence") ListingKind.Sequence else ListingKind.Profile,
    )
}

fun parseListings(el: JsonElement?): List<MarketListing> =
    (el as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::parseListing) }

fun parseTagCounts(el: JsonElement?): List<TagCount> = (el as? JsonArray).orEmpty().mapNotNull {
    val o = it as? JsonObject ?: return@mapNotNull null
    TagCount(str(o["name"]) ?: return@mapNotNull null, long(o["count"]) ?: 0)
}

fun parseReviews(el: JsonElement?): List<MarketReview> = (el as? JsonArray).orEmpty().mapNotNull {
    val o = it as? JsonObject ?: return@mapNotNull null
    MarketReview(
        userId = str(o["user_id"]) ?: return@mapNotNull null,
        username = str(o["username"]).orEmpty(),
        avatarUrl = str(o["avatar_url"]),
        verified = bool(o["verified"]) ?: false,
        moderator = bool(o["moderator"]) ?: false,
        admin = bool(o["admin"]) ?: false,
        rating = long(o["rating"])?.toInt() ?: 0,
        body = str(o["body"]).orEmpty(),
        updatedAt = long(o["updated_at"]) ?: 0,
    )
}

private fun parseLink(el: JsonElement?): ProfileLink? {
    val o = el as? JsonObject ?: return null
    return ProfileLink(str(o["icon"]).orEmpty(), str(o["label"]).orEmpty(), str(o["url"]) ?: return null)
}

/** A public profile; null without a username. */
fun parsePublicProfile(el: JsonElement?): PublicProfile? {
    val o = el as? JsonObject ?: return null
    return PublicProfile(
        username = str(o["username"]) ?: return null,
        bio = str(o["bio"]).orEmpty(),
        longBio = str(o["long_bio"]).orEmpty(),
        cta = parseLink(o["cta"]),
        links = (o["links"] as? JsonArray).orEmpty().mapNotNull(::parseLink),
        hasAvatar = bool(o["has_avatar"]) ?: false,
        avatarUrl = str(o["avatar_url"]),
        hasBanner = bool(o["has_banner"]) ?: false,
        bannerUrl = str(o["banner_url"]),
        verified = bool(o["verified"]) ?: false,
        moderator = bool(o["moderator"]) ?: false,
        admin = bool(o["admin"]) ?: false,
    )
}

/** Effect usage stats: `fx` entries by id, and the trending window. */
fun parseEffectStats(body: JsonObject?): EffectStats = EffectStats(
    byId = (body?.get("fx") as? JsonArray).orEmpty().mapNotNull {
        val o = it as? JsonObject ?: return@mapNotNull null
        val fx = str(o["fx"]) ?: return@mapNotNull null
        fx to EffectStat(fx, long(o["added_at"]) ?: 0, long(o["installs"]) ?: 0, long(o["trending"]) ?: 0)
    }.toMap(),
    trendingDays = long(body?.get("trending_days"))?.toInt() ?: 30,
)
