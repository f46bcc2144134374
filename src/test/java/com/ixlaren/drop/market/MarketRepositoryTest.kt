package com.ixlaren.drop.market

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.online.OnlineTestSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule as JRule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The marketplace jobs through MarketRepository, against the backend stand-in's /market routes. */
@RunWith(RobolectricTestRunner::class)
class MarketRepositoryTest : OnlineTestSupport() {
    @get:JRule val tmp = TemporaryFolder()
    lateinit var profiles: ProfileRepositoryImpl
    lateinit var market: MarketRepository

    @Before
    fun setUpMarket() {
        profiles = ProfileRepositoryImpl(tmp.root, Dispatchers.IO)
        market = MarketRepository(api, store, profiles)
    }

    /** The session store is one DataStore per process: leave it signed out and without a client id for the next test class. */
    @After
    fun leaveSignedOut() = runBlocking {
        store.clearSession()
        store.setClientId("")
    }

    private fun bundleText(title: String, effect: String = "hypno_spiral", sets: Map<String, List<DoStep>> = emptyMap()) =
        ProfileBundle(
            format = 1,
            meta = ProfileMeta(id = "p-" + title.lowercase().replace(' ', '-'), title = title),
            profile = Profile(
                manualEffects = listOf(Rule("r-$effect", name = effect, trigger = Trigger.Manual,
                    steps = listOf(DoStep.ApplyEffect(effect, Scope.WholeScreen, length = Lifetime.For(5_000))))),
                effectSets = sets,
            ),
        ).normalized().toText()

    private fun request(title: String, tags: List<String>, text: String = bundleText(title), id: String? = null, version: String = "1.0.0", sequence: Boolean = false) =
        PublishRequest(id, title, "$title, for testing", "", version, tags, text, emptyList(), null, false, null, null, sequence)

    private fun <T> ok(r: MarketResult<T>): T = (r as? MarketResult.Ok ?: error("not ok: $r")).value

    /** Signs the app in as [email], leaving any earlier account. */
    private fun switchTo(email: String) {
        // The session store outlives a test (one DataStore per process), so it is cleared first; with
        // no client id, signIn waits for the whole sign-in (the id is its last write).
        runBlocking { store.clearSession(); store.setClientId("") }
        signIn(email)
    }

    @Test
    fun publishAppearsInMySharesAndSearchThenEditAndUnpublish() = runBlocking {
        switchTo("maker@mail.example")
        // A file that isn't a profile is refused before anything is sent.
        assertEquals("that profile couldn't be read", (market.publish(request("Bad", listOf(), text = "[1]")) as MarketResult.Err).message)
        val id = ok(market.publish(request("Spiral Night", listOf("hypno", "slow"))))
        assertEquals(listOf("Spiral Night"), ok(market.mine()).map { it.title })
        assertEquals(listOf(id), ok(market.browse(q = " spiral ", sort = "new")).listings.map { it.id })
        assertTrue(market.stampPublished(ProfileRepositoryImpl.PRIMARY_ID, id, "1.0.0"))
        assertEquals(id, profiles.bundle(ProfileRepositoryImpl.PRIMARY_ID)!!.meta.publishedAs!!.listingId)

        ok(market.edit(EditRequest(id, "Spiral Day", "new words", "", listOf("hypno"), null, false, null)))
        val edited = ok(market.detail(id))
        assertEquals("Spiral Day" to "new words", edited.listing.title to edited.description)

        ok(market.unpublish(id))
        assertTrue(ok(market.browse(q = "spiral", sort = "new")).listings.isEmpty())
        assertFalse(ok(market.mine()).single().live)
        // Someone else's listing can't be taken down.
        switchTo("other@mail.example")
        assertTrue(market.unpublish(id) is MarketResult.Err)
    }

    @Test
    fun browseByTextAndTagAndADetailShowsItsReviews() = runBlocking {
        switchTo("maker@mail.example")
        val spiral = ok(market.publish(request("Spiral Night", listOf("hypno", "slow"))))
        val rain = ok(market.publish(request("Word Rain", listOf("words", "slow"), text = bundleText("Word Rain", "word_rain"))))
        assertEquals(setOf(spiral, rain), ok(market.browse(tags = listOf("slow"), sort = "new")).listings.map { it.id }.toSet())
        assertEquals(listOf(rain), ok(market.browse(tags = listOf("slow", "words"), sort = "new")).listings.map { it.id })
        assertEquals(listOf(rain), ok(market.browse(q = "RAIN", sort = "top")).listings.map { it.id })
        assertEquals(listOf(spiral), ok(market.browse(fx = listOf("hypno_spiral"), sort = "new")).listings.map { it.id })
        assertEquals(listOf("slow", "hypno", "words").toSet(), ok(market.tags()).tags.map { it.name }.toSet())
        assertEquals(2, ok(market.home()).newest.size)
        assertEquals(listOf(spiral, rain), ok(market.user("maker")).listings.map { it.id })

        // Review and report as another account: write, read back, then delete.
        switchTo("fan@mail.example")
        ok(market.putReview(4, spiral, "lovely"))
        val detail = ok(market.detail(spiral))
        assertEquals(listOf("fan" to "lovely"), detail.reviews.map { it.username to it.body })
        assertEquals(listOf(rain), detail.similar.map { it.id })
        assertEquals(4f, detail.listing.ratingAvg)
        ok(market.deleteReview(spiral))
        assertTrue(ok(market.reviews(spiral, 0)).reviews.isEmpty())
        assertEquals("you haven't reviewed this share", (market.deleteReview(spiral) as MarketResult.Err).message)
        ok(market.reportListing(spiral, "spam"))
        assertEquals(listOf("spam"), stub.market.listings.getValue(spiral).reports)
    }

    @Test
    fun reviewsAndReportsAreRefusedAsTheServerSays() = runBlocking {
        switchTo("maker@mail.example")
        val id = ok(market.publish(request("Spiral Night", listOf("hypno"))))
        assertEquals("you can't review your own listing", (market.putReview(5, id, "mine") as MarketResult.Err).message)
        switchTo("fan@mail.example")
        // The comment is optional, the stars are not: no stars and no text is refused.
        assertEquals("pick 1 to 5 stars", (market.putReview(0, id, "") as MarketResult.Err).message)
        ok(market.putReview(3, id, ""))
        assertEquals("say what's wrong, up to 500 characters", (market.reportListing(id, " ") as MarketResult.Err).message)
        assertEquals("that listing is gone", (market.detail("nope") as MarketResult.Err).message)
        store.clearSession()
        assertEquals("sign in first", (market.putReview(3, id, "") as MarketResult.Err).message)
        // Signed out, "my shares" is empty rather than an error.
        assertTrue(ok(market.mine()).isEmpty())
    }

    @Test
    fun installAsACopyMergeIntoTheActiveProfileAndUpdateOnANewVersion() = runBlocking {
        switchTo("maker@mail.example")
        val id = ok(market.publish(request("Spiral Night", listOf("hypno"))))
        switchTo("fan@mail.example")
        // A refusal from the entitlement check discards the download.
        assertEquals("supporters only", (market.installProfileListing(id, null, false) { "supporters only" } as MarketResult.Err).message)

        val copy = ok(market.installProfileListing(id, null, false) { null })
        assertFalse(copy.updatedInPlace)
        assertEquals("Spiral Night", copy.meta.title)
        assertEquals(id, copy.meta.market!!.listingId)
        assertEquals(listOf("My profile", "Spiral Night"), profiles.profilesMeta.first().map { it.title }.sorted())
        assertTrue(ok(market.updatesAvailable()).isEmpty())

        val merge = ok(market.mergeProfileListing(id) { null })
        assertEquals(ProfileRepositoryImpl.PRIMARY_ID, merge.profileId)
        assertTrue(profiles.current().manualEffects.any { it.id == "r-hypno_spiral" })

        // The maker publishes 1.1.0 over the same listing; the installed copy sees the update and
        // takes it in place.
        switchTo("maker@mail.example")
        ok(market.publish(request("Spiral Night", listOf("hypno"), id = id, version = "1.1.0")))
        switchTo("fan@mail.example")
        val update = ok(market.updatesAvailable()).single()
        assertEquals(copy.meta.id to "1.0.0", update.profileId to update.installedVersion)
        assertEquals("1.1.0", update.listing.version)
        val updated = ok(market.installProfileListing(id, null, true) { null })
        assertTrue(updated.updatedInPlace)
        assertEquals(copy.meta.id, updated.meta.id)
        assertTrue(ok(market.updatesAvailable()).isEmpty())
    }

    @Test
    fun aSequenceListingLandsItsSetsInTheActiveProfile() = runBlocking {
        switchTo("maker@mail.example")
        val sets = mapOf("pulse" to listOf<DoStep>(DoStep.ApplyEffect("flash", Scope.WholeScreen)))
        val shared = sequenceShareBundle(
            com.ixlaren.drop.core.model.parseBundle(bundleText("Pulse", sets = sets)).let { (it as com.ixlaren.drop.core.model.BundleParse.Ok).bundle },
            setOf("pulse", "missing"),
        )
        assertEquals(setOf("pulse"), shared.profile.effectSets.keys)
        assertTrue(shared.profile.manualEffects.isEmpty())
        val id = ok(market.publish(request("Pulse", listOf("sets"), text = shared.toText(), sequence = true)))
        assertEquals(ListingKind.Sequence, ok(market.browse(kind = MarketRepository.BrowseKind.Sequence, sort = "new")).listings.single().kind)
        assertTrue(ok(market.browse(kind = MarketRepository.BrowseKind.Profile, sort = "new")).listings.isEmpty())

        switchTo("fan@mail.example")
        val before = profiles.current().effectSets.keys
        val first = ok(market.installSequenceListing(id, "Pulse") { null })
        assertEquals(listOf("Pulse"), first.added)
        assertEquals(before + "Pulse", profiles.current().effectSets.keys)
        // The same steps again under the same name land on the same set.
        ok(market.installSequenceListing(id, "Pulse") { null })
        assertEquals(before + "Pulse", profiles.current().effectSets.keys)
        assertNull(profiles.current().keyDrops)
    }

    @Test
    fun assetsUploadUnderTheLimitAndEffectInstallsAreCounted() = runBlocking {
        switchTo("maker@mail.example")
        val asset = ok(market.uploadAsset("chime.ogg", ByteArray(1024) { it.toByte() }))
        assertEquals("chime.ogg", stub.market.assets.getValue(asset).first)
        assertEquals("big.bin is over the 32 MB per-file limit", (market.uploadAsset("big.bin", ByteArray(32 * 1024 * 1024 + 1)) as MarketResult.Err).message)
        val stats = ok(market.reportEffectInstalls(listOf(" Hypno_Spiral ", "hypno_spiral", "")))
        assertEquals(1L, stats.byId.values.single().installs)
        assertEquals(stats, ok(market.effectsStats()))
    }
}
