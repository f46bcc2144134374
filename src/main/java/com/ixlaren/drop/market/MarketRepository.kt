/*
 * Wraps the marketplace HTTP routes of DropApi and turns each response into a MarketResult, so
 * callers never see a raw response. Every request reads the current token from OnlineStore just
 * before it is sent. Non-OK responses all go through err, which turns server error codes into
 * readable messages. Downloaded bundle text is handed to ProfileRepositoryImpl to be merged or
 * installed. Image loading goes through one MarketImageLoader that every instance of the class
 * shares.
 */
package com.ixlaren.drop.market

import com.ixlaren.drop.core.data.ProfileRepository
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.installMarketBundle
import com.ixlaren.drop.data.mergeSequenceBundle
import com.ixlaren.drop.data.stampPublishedAs
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.OnlineStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * api carries every request, store only supplies the token, and profiles receives the downloaded
 * bundles and lists the installed market sources.
 */
class MarketRepository(
    private val api: DropApi,
    private val store: OnlineStore,
    val profiles: ProfileRepositoryImpl,
) {
    /** The browse tabs; [wire] is the `kind` parameter, null for none. */
    enum class BrowseKind(val wire: String?) { All(null), Profile("profile"), Sequence("sequence"), Effect(null) }

    /**
     * An OK response with no body is still an error. trending_days falls back to 30 when it is
     * missing or not an integer, so "7" gives 7 and "abc" gives 30.
     */
    suspend fun home(): MarketResult<MarketHome> {
        val response = api.get("/market/home", token())
        if (response.ok) {
            val body = response.body ?: return err(response)
            return MarketResult.Ok(
                MarketHome(
                    trending = parseListings(body["trending"]),
                    newest = parseListings(body["newest"]),
                    topRated = parseListings(body["top_rated"]),
                    topToday = parseListings(body["top_today"]),
                    topYear = parseListings(body["top_year"]),
                    topCreators = parseListings(body["top_creators"]),
                    tags = parseTagCounts(body["tags"]).map { it.name },
                    trendingDays = (body["trending_days"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 30,
                ),
            )
        }
        // Servers without /market/home: build the home from two sorted pages.
        return if (response.status == 404 || response.status == 405) {
            // Both calls keep browse's default kind of Profile with four rows each; a failed page
            // gives null from getOrNull and so an empty row rather than an error. topRated reuses
            // the trending rows, and trendingDays is 0 here instead of 30.
            val trending = browse(sort = "top", page = 0, perPage = 4).getOrNull()?.listings ?: emptyList()
            val newest = browse(sort = "new", page = 0, perPage = 4).getOrNull()?.listings ?: emptyList()
            // Rows this fallback can't fill stay empty.
            MarketResult.Ok(
                MarketHome(
                    trending = trending,
                    newest = newest,
                    topRated = trending,
                    topToday = emptyList(),
                    topYear = emptyList(),
                    topCreators = emptyList(),
                    tags = emptyList(),
                    trendingDays = 0,
                ),
            )
        } else {
            // Any other failure status is reported as it is, without the fallback.
            err(response)
        }
    }

    /** `GET /market/tags`: tag counts and effect tag counts. */
    suspend fun tags(): MarketResult<MarketTags> {
        // Needs an OK response and a body; either missing gives err.
        val response = api.get("/market/tags", token())
        if (!response.ok) return err(response)
        val body = response.body ?: return err(response)
        return MarketResult.Ok(
            MarketTags(
                tags = parseTagCounts(body["tags"]),
                fx = parseTagCounts(body["fx"]),
            ),
        )
    }

    /**
     * Builds the query by hand. Optional filters are left out entirely rather than sent empty.
     */
    suspend fun browse(
        q: String = "",
        tags: List<String> = emptyList(),
        fx: List<String> = emptyList(),
        creators: Boolean = false,
        kind: BrowseKind = BrowseKind.Profile,
        sort: String,
        page: Int = 0,
        perPage: Int? = null,
    ): MarketResult<BrowsePage> {
        val path = buildString {
            // sort and page are always sent, even when page is the default 0.
            append("/market/listings?sort=").append(DropApi.percentEncode(sort))
            append("&page=").append(page)
            // A blank q is left out; otherwise it is trimmed before encoding, so "  lava " is sent
            // as "lava".
            if (q.isNotBlank()) append("&q=").append(DropApi.percentEncode(q.trim()))
            // The tags are joined before encoding, so ["a","b"] becomes one tag parameter built
            // from "a,b", not repeated parameters; fx works the same way.
            if (tags.isNotEmpty()) append("&tag=").append(DropApi.percentEncode(tags.joinToString(",")))
            if (fx.isNotEmpty()) append("&fx=").append(DropApi.percentEncode(fx.joinToString(",")))
            if (creators) append("&creators=1")
            // The wire value goes in unencoded. All and Effect both have a null wire, so neither
            // sends a kind parameter.
            kind.wire?.let { append("&kind=").append(it) }
            if (perPage != null) append("&per_page=").append(perPage)
        }
        val response = api.get(path, token())
        if (!response.ok) return err(response)
        val body = response.body ?: return err(response)
        // page echoes the argument rather than anything the server sends. hasMore is true only
        // when has_more is a primitive whose content is exactly "true"; if it is missing, it is
        // false.
        return MarketResult.Ok(
            BrowsePage(
                listings = parseListings(body["listings"]),
                page = page,
                hasMore = (body["has_more"] as? JsonPrimitive)?.content == "true",
            ),
        )
    }

    /**
     * listingId is placed in the path without percent-encoding, unlike the username in user.
     */
    suspend fun detail(listingId: String): MarketResult<MarketDetail> {
        val response = api.get("/market/listings/$listingId", token())
        if (!response.ok) return err(response)
        // A usable detail needs a body, a "listing" object and a successful parseListing; lacking
        // any of these leads to the error after this block.
        val body = response.body
        if (body != null) {
            val obj = body["listing"] as? JsonObject
            val listing = obj?.let { parseListing(it) }
            if (obj != null && listing != null) {
                val detail = MarketDetail(
                    listing = listing,
                    description = str(obj["description"]).orEmpty(),
                    setup = str(obj["setup"]).orEmpty(),
                    reviews = parseReviews(body["reviews"]),
                    reviewsHasMore = bool(body["reviews_has_more"]) ?: false,
                    assets = obj["assets"]?.let { it as? JsonArray }?.mapNotNull { el ->
                        val a = el as? JsonObject ?: return@mapNotNull null
                        // An asset without a name is dropped, and one without a readable size gets
                        // 0.
                        ListingAsset(name = str(a["name"]) ?: return@mapNotNull null, size = long(a["size"]) ?: 0)
                    }.orEmpty(),
                    moreFromCreator = parseListings(body["more_from_creator"]),
                    similar = parseListings(body["similar"]),
                )
                // Only the main listing is passed to CreatorSyncListings.record, not the related
                // rows.
                CreatorSyncListings.record(listOf(detail.listing))
                return MarketResult.Ok(detail)
            }
        }
        // Reached only after an OK response, so the status carried here is a success status.
        return MarketResult.Err(response.status, message = "that listing couldn't be read")
    }

    suspend fun reviews(listingId: String, page: Int): MarketResult<ReviewsPage> {
        // The page number is placed in the path as is; hasMore is read the same way as in browse.
        val response = api.get("/market/listings/$listingId/reviews?page=$page", token())
        if (!response.ok) return err(response)
        val body = response.body ?: return err(response)
        return MarketResult.Ok(
            ReviewsPage(
                reviews = parseReviews(body["reviews"]),
                hasMore = (body["has_more"] as? JsonPrimitive)?.content == "true",
            ),
        )
    }

    /** Loads an image through the shared loader; only http(s) URLs are accepted. */
    suspend fun fetchImage(url: String): Any? {
        // Any other scheme returns null without reaching the shared loader.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return null
        return images.load(url)
    }

    /**
     * Bound into the shared MarketImageLoader when the first repository instance is built.
     */
    private suspend fun fetchPublic(url: String) = api.fetchPublic(url)

    suspend fun myProfile(): MarketResult<PublicProfile?> {
        // An OK response with no profile gives Ok(null), not an error.
        val response = api.get("/me/profile", token())
        if (!response.ok) return err(response)
        return MarketResult.Ok(parsePublicProfile(response.body?.get("profile")))
    }

    /**
     * links is always sent as the full list, and cta is always sent, as JSON null when there is
     * none.
     */
    suspend fun setMyProfile(request: ProfileSetRequest): MarketResult<PublicProfile> {
        val body = buildJsonObject {
            put("bio", JsonPrimitive(request.bio))
            put("long_bio", JsonPrimitive(request.longBio))
            put("links", JsonArray(request.links.map { linkJson(it) }))
            put("cta", request.cta?.let { linkJson(it) } ?: JsonNull)
            // Empty leaves the username unchanged.
            if (request.username.isNotEmpty()) {
                put("username", JsonPrimitive(request.username))
            }
            // Each image is a pair of bytes and MIME type, base64-encoded by imageJson; the remove
            // flags are only sent when true.
            request.avatar?.let { put("avatar", imageJson(it.first, it.second)) }
            if (request.removeAvatar) put("remove_avatar", JsonPrimitive(true))
            request.banner?.let { put("banner", imageJson(it.first, it.second)) }
            if (request.removeBanner) put("remove_banner", JsonPrimitive(true))
        }
        val response = api.call("PUT", "/me/profile", body, token())
        if (!response.ok) return err(response)
        // The saved profile must come back in the response, even after an OK status.
        val profile = parsePublicProfile(response.body?.get("profile"))
            ?: return MarketResult.Err(response.status, message = "profile couldn't be read back")
        return MarketResult.Ok(profile)
    }

    suspend fun user(username: String): MarketResult<UserView> {
        // The username is percent-encoded because it is taken from input, not from a server id.
        val response = api.get("/users/${DropApi.percentEncode(username)}", token())
        val body = response.body
        if (!response.ok) return err(response)
        // The profile is parsed from the whole body, and the listings from its "listings" field
        // next to it.
        val profile = parsePublicProfile(body)
            ?: return MarketResult.Err(response.status, message = "that creator page couldn't be read")
        return MarketResult.Ok(UserView(profile, parseListings(body?.get("listings"))))
    }

    suspend fun mine(): MarketResult<List<MarketListing>> {
        val response = api.get("/market/mine", token())
        // A 401 means signed out, and is shown as having no listings rather than as an error.
        if (response.status == 401) return MarketResult.Ok(emptyList())
        if (!response.ok) return err(response)
        return MarketResult.Ok(parseListings(response.body?.get("listings")))
    }

    suspend fun updatesAvailable(): MarketResult<List<ListingUpdate>> {
        // Each installed profile with a market source is compared with the live listing.
        val sources = profiles.installedMarketSources()
        if (sources.isEmpty()) return MarketResult.Ok(emptyList())
        // Ids are deduplicated, so two profiles from one listing send one id but can each get an
        // update. An update is any version difference, not only a newer one: "1.0" installed and
        // "1.1" live gives one, equal versions give none, and a listing missing from the reply
        // gives none.
        return when (val live = checkInstalled(sources.map { it.listingId }.distinct())) {
            is MarketResult.Ok -> MarketResult.Ok(
                sources.mapNotNull { src ->
                    live.value.firstOrNull { it.id == src.listingId }
                        ?.takeIf { it.version != src.version }
                        ?.let { ListingUpdate(src.profileId, src.version, it) }
                },
            )
            is MarketResult.Err -> live
        }
    }

    suspend fun checkInstalled(ids: List<String>): MarketResult<List<MarketListing>> {
        // Sends no request for an empty list.
        if (ids.isEmpty()) return MarketResult.Ok(emptyList())
        val body = buildJsonObject {
            put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
        }
        val response = api.post("/market/listings/check", body, token())
        if (!response.ok) return err(response)
        // The returned listings are recorded for creator sync before being handed back.
        return MarketResult.Ok(parseListings(response.body?.get("listings"))).also {
            CreatorSyncListings.record(it.value)
        }
    }

    suspend fun publish(request: PublishRequest): MarketResult<String> {
        // The bundle must parse as a JSON object; invalid text or a top-level array fails here,
        // before any request.
        val bundle = runCatching { DropApi.WIRE.parseToJsonElement(request.bundleText) as? JsonObject }.getOrNull()
            ?: return MarketResult.Err(message = "that profile couldn't be read")
        val body = buildJsonObject {
            put("title", JsonPrimitive(request.title))
            put("description", JsonPrimitive(request.description))
            put("setup", JsonPrimitive(request.setup))
            put("version", JsonPrimitive(request.version))
            put("tags", JsonArray(request.tags.map { JsonPrimitive(it) }))
            put("bundle", bundle)
            put("assets", JsonArray(request.assetIds.map { JsonPrimitive(it) }))
            request.banner?.let { put("banner", imageJson(it.first, it.second)) }
            if (request.removeBanner) put("remove_banner", JsonPrimitive(true))
            request.turnstileToken?.let { put("turnstile_token", JsonPrimitive(it)) }
            // creatorSync is sent as the JSON element the caller built.
            request.creatorSync?.let { put("creator_sync", it) }
            // kind is only sent for sequences; otherwise the field is left out.
            if (request.sequence) put("kind", JsonPrimitive("sequence"))
        }
        // A known listingId updates that listing with PUT; without one, a new listing is made with
        // POST.
        val response = request.listingId
            ?.let { api.call("PUT", "/market/listings/$it", body, token()) }
            ?: api.post("/market/listings", body, token())
        val parsed = response.body
        if (!response.ok) return err(response)
        // The id is searched in this order: top-level "id", then "listing.id", then the id that
        // was sent. An update can therefore succeed even if the response names no id.
        val id = str(parsed?.get("id"))
            ?: str((parsed?.get("listing") as? JsonObject)?.get("id"))
            ?: request.listingId
            ?: return MarketResult.Err(response.status, message = "published, but the server named no id")
        return MarketResult.Ok(id)
    }

    suspend fun uploadAsset(name: String, bytes: ByteArray): MarketResult<String> {
        // 32 × 1024 × 1024 = 33,554,432 bytes; a file of exactly that size passes, one byte more
        // is refused with no request sent.
        if (bytes.size > 32 * 1024 * 1024) {
            return MarketResult.Err(message = "$name is over the 32 MB per-file limit")
        }
        val response = api.postBinary("/market/assets", name, bytes, token())
        if (!response.ok) return err(response)
        // The id is read from the "asset" object; a missing id is an error even after an OK
        // status.
        val id = str((response.body?.get("asset") as? JsonObject)?.get("id"))
            ?: return MarketResult.Err(response.status, message = "the server took a file but named no id")
        return MarketResult.Ok(id)
    }

    /**
     * Downloads a listing's bundle text. A non-null answer from [authorize]
     * is a refusal message and turns the result into an error.
     */
    suspend fun downloadFor(
        listingId: String,
        authorize: suspend () -> String?,
    ): MarketResult<String> {
        // The download runs on Dispatchers.Default. authorize is only asked after a successful
        // download, so a failed download never calls it.
        val result = withContext(Dispatchers.Default) { api.downloadBundle(listingId, token()) }
        if (result is MarketResult.Err) return result
        val refusal = authorize()
        // A refusal becomes an Err with status 0 and no error code, carrying the refusal text as
        // its message.
        return if (refusal != null) MarketResult.Err(0, null, refusal) else result
    }

    /** Downloads a profile listing and merges its bundle into the library. */
    suspend fun mergeProfileListing(
        listingId: String,
        authorize: suspend () -> String?,
    ): MarketResult<ProfileRepository.MarketMerge> {
        // Download errors, including refusals, are returned unchanged.
        val bundle = when (val downloaded = downloadFor(listingId, authorize)) {
            is MarketResult.Err -> return downloaded
            is MarketResult.Ok -> downloaded.value
        }
        // A failed Result from the merge becomes an Err with its message, or "install failed" if
        // it has none.
        return profiles.mergeMarketBundle(bundle).fold(
            onSuccess = { MarketResult.Ok(it) },
            onFailure = { MarketResult.Err(message = it.message ?: "install failed") },
        )
    }

    /** Downloads a profile listing and installs its bundle as a profile. */
    suspend fun installProfileListing(
        listingId: String,
        claim: String?,
        activate: Boolean,
        authorize: suspend () -> String?,
    ): MarketResult<ProfileRepository.MarketInstall> {
        // Same download and refusal handling as mergeProfileListing.
        val bundle = when (val downloaded = downloadFor(listingId, authorize)) {
            is MarketResult.Err -> return downloaded
            is MarketResult.Ok -> downloaded.value
        }
        // listingId, claim and activate are passed through to the install; a failure is wrapped
        // the same way as in the merge.
        return profiles.installMarketBundle(bundle, listingId, claim, activate).fold(
            onSuccess = { MarketResult.Ok(it) },
            onFailure = { MarketResult.Err(message = it.message ?: "install failed") },
        )
    }

    /** Downloads a `sequence` listing and merges its bundle into [targetProfile]. */
    suspend fun installSequenceListing(
        listingId: String,
        targetProfile: String,
        authorize: suspend () -> String?,
    ): MarketResult<ProfileRepository.SequenceInstall> {
        // Same download and refusal handling as the other install paths.
        val bundle = when (val downloaded = downloadFor(listingId, authorize)) {
            is MarketResult.Err -> return downloaded
            is MarketResult.Ok -> downloaded.value
        }
        // The bundle is merged into targetProfile; a failure becomes "install failed" unless it
        // carries a message.
        return profiles.mergeSequenceBundle(bundle, targetProfile).fold(
            onSuccess = { MarketResult.Ok(it) },
            onFailure = { MarketResult.Err(message = it.message ?: "install failed") },
        )
    }

    /**
     * Records the listing version a profile was installed from; returns
     * whether it was stored.
     */
    suspend fun stampPublished(profileId: String, listingId: String, version: String): Boolean =
        profiles.stampPublishedAs(profileId, listingId, version).isSuccess

    /** Fetches the effect usage stats. */
    suspend fun effectsStats(): MarketResult<EffectStats> {
        // 404 and 405 are checked before ok, so those statuses never reach err.
        val response = api.get("/market/effects", token())
        // Servers without this route get empty stats.
        if (response.status == 404 || response.status == 405) {
            return MarketResult.Ok(EffectStats())
        }
        if (!response.ok) return err(response)
        return MarketResult.Ok(parseEffectStats(response.body))
    }

    /**
     * Reports installed effect ids, lowercased and in the desktop naming,
     * and returns the updated stats.
     */
    suspend fun reportEffectInstalls(ids: List<String>): MarketResult<EffectStats> {
        // Each id is trimmed and lowercased, then translated. Empty results are dropped,
        // duplicates removed, and only then is the list cut to MAX_FX_IDS. The cap therefore
        // counts distinct ids: "Blur" and " blur " become one entry.
        val body = buildJsonObject {
            // Translate native ids to the desktop convention first.
            put(
                "fx",
                JsonArray(
                    ids.map { EffectIds.toDesktop(it.trim().lowercase()) }
                        .filter { it.length > 0 }
                        .distinct()
                        .take(MAX_FX_IDS)
                        .map(::JsonPrimitive),
                ),
            )
        }
        // The response body is parsed as the new stats, just as effectsStats does.
        val response = api.post("/market/effects/installs", body, token())
        if (!response.ok) return err(response)
        return MarketResult.Ok(parseEffectStats(response.body))
    }

    /** Edits a listing you own. */
    suspend fun edit(request: EditRequest): MarketResult<Unit> {
        // Unlike publish, no version, bundle or assets are sent, so only metadata changes.
        val body = buildJsonObject {
            put("title", JsonPrimitive(request.title))
            put("description", JsonPrimitive(request.description))
            put("setup", JsonPrimitive(request.setup))
            put("tags", JsonArray(request.tags.map { JsonPrimitive(it) }))
            request.banner?.let { put("banner", imageJson(it.first, it.second)) }
            if (request.removeBanner) put("remove_banner", JsonPrimitive(true))
            request.turnstileToken?.let { put("turnstile_token", JsonPrimitive(it)) }
        }
        // The listing id goes into the path without encoding; any non-OK status goes through err
        // via unit.
        val response = api.call("PATCH", "/market/listings/${request.listingId}", body, token())
        return unit(response)
    }

    suspend fun unpublish(listingId: String): MarketResult<Unit> {
        // Success carries no data; failures get the err messages, such as "no_listing".
        val response = api.delete("/market/listings/$listingId", token())
        return unit(response)
    }

    suspend fun putReview(rating: Int, listingId: String, body: String): MarketResult<Unit> {
        // The rating is sent as given; a value the server refuses comes back as "bad_rating",
        // which err turns into a message.
        val json = buildJsonObject {
            put("rating", JsonPrimitive(rating))
            put("body", JsonPrimitive(body))
        }
        // The review is always written with PUT to the same path for a listing.
        val response = api.call("PUT", "/market/listings/$listingId/review", json, token())
        return unit(response)
    }

    suspend fun deleteReview(listingId: String): MarketResult<Unit> {
        // A missing review comes back as "no_review", which err covers.
        val response = api.delete("/market/listings/$listingId/review", token())
        return unit(response)
    }

    suspend fun reportListing(listingId: String, reason: String): MarketResult<Unit> {
        val json = buildJsonObject {
            put("reason", JsonPrimitive(reason))
        }
        // A reason the server refuses comes back as "bad_reason", with its own message in err.
        val response = api.post("/market/listings/$listingId/report", json, token())
        return unit(response)
    }

    /**
     * Reads only the current state, without waiting for changes. An empty token becomes null.
     */
    private suspend fun token(): String? = store.state.first().token.takeIf { it.isNotEmpty() }

    // One image loader is shared by every repository instance.
    private val images = synchronized(Companion) {
        // Locking on Companion means two instances built at the same time still make only one
        // loader. That loader keeps the fetchPublic of the instance that made it, and so that
        // instance's api.
        sharedImages ?: MarketImageLoader(this::fetchPublic).also { sharedImages = it }
    }

    companion object {
        /**
         * The most distinct effect ids that reportEffectInstalls sends.
         */
        private const val MAX_FX_IDS = 64

        /**
         * Volatile makes the loader written under the lock visible to other threads.
         */
        @Volatile
        private var sharedImages: MarketImageLoader? = null

        // Maps server error codes to user-facing messages.
        fun err(response: DropApi.ApiResponse): MarketResult.Err {
            val status = response.status
            val error = response.error
            val message = response.message
            return MarketResult.Err(
                status = status,
                error = error,
                message = when (error) {
                    "offline" -> "couldn't reach the server"
                    "rate_limited" -> "too many tries, wait a moment"
                    "turnstile" -> "this server asks for a browser check the phone app can't do yet"
                    "listing_cap" -> "you've hit the listing limit"
                    "listing_total_cap" -> "you've hit the listing limit: republish an unpublished one instead of making a new one"
                    "asset_pending_cap" -> "too many uploaded files waiting on the server, try again later"
                    "assets_unavailable" -> "the server can't take packaged files right now"
                    "no_username" -> "pick a username first"
                    "username_taken" -> "that username is taken"
                    "username_immutable" -> "your username can't be changed"
                    "bad_rating" -> "pick 1 to 5 stars"
                    "bad_reason" -> "say what's wrong, up to 500 characters"
                    "no_listing" -> "that listing is gone"
                    "not_found" -> "that listing is gone"
                    "own_listing" -> "you can't review your own listing"
                    "no_review" -> "you haven't reviewed this share"
                    "bundle_newer_format",
                    "bad_bundle",
                    "bundle_unknown_content",
                    -> message ?: "the server refused that profile file"
                    "not_verified" -> "the call to action is for verified creators"
                    "unauthorized" -> "sign in first"
                    else -> when {
                        status == 429 -> "too many tries, wait a moment"
                        message != null -> message
                        !error.isNullOrEmpty() -> "$error (http $status)"
                        else -> "http $status"
                    }
                },
            )
        }

        /**
         * Used by the calls whose success returns no data.
         */
        fun unit(response: DropApi.ApiResponse): MarketResult<Unit> =
            if (response.ok) MarketResult.Ok(Unit) else err(response)

        /**
         * Uses the standard Base64 alphabet with padding.
         */
        fun imageJson(data: ByteArray, mime: String): JsonObject = buildJsonObject {
            put("data", JsonPrimitive(java.util.Base64.getEncoder().encodeToString(data)))
            put("mime", JsonPrimitive(mime))
        }

        /**
         * All three fields are always sent, even when empty.
         */
        fun linkJson(link: ProfileLink): JsonObject = buildJsonObject {
            put("icon", JsonPrimitive(link.icon))
            put("label", JsonPrimitive(link.label))
            put("url", JsonPrimitive(link.url))
        }
    }
}
