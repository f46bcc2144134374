package com.ixlaren.drop.ui.market

import android.graphics.Bitmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.market.ShareFilter
import com.ixlaren.drop.core.model.ProfileMeta

/** The share form's state, prefilled from the entry and, when editing or
 *  updating a listing, from that listing's detail. */
internal class ShareForm(entry: PublishEntry, detail: MarketDetail?, profiles: List<ProfileMeta>) {
    /**
     * Plain field, not Compose state: setting it does not trigger recomposition.
     */
    var published = false
    /** The listing an edit or update starts from; null for a new listing. */
    private val listingId: String? = when (entry) {
        is PublishEntry.Update -> entry.listingId
        is PublishEntry.Edit -> entry.listingId
        is PublishEntry.New -> null
    }
    /**
     * On for an existing Sequence listing, or for a New entry that names a sequence, which
     * pickedSets also preselects.
     */
    var sequenceMode by mutableStateOf(detail?.listing?.kind == ListingKind.Sequence || (entry as? PublishEntry.New)?.sequence != null)
    var profileId by mutableStateOf(initialShareProfile(profiles, entry))
    /**
     * setOfNotNull gives an empty set when the entry is not New or names no sequence.
     */
    var pickedSets by mutableStateOf(setOfNotNull((entry as? PublishEntry.New)?.sequence))
    /**
     * All three filter fields start null; nothing is taken from the detail.
     */
    var include by mutableStateOf(ShareFilter(null, null, null))
    /**
     * Always starts empty, even when editing; the detail does not supply it.
     */
    var username by mutableStateOf("")
    /**
     * Empty without a detail, so a new listing starts untitled.
     */
    var title by mutableStateOf(detail?.listing?.title.orEmpty())
    /** Long description, optional. */
    var description by mutableStateOf(detail?.description.orEmpty())
    /** Setup / compatibility notes, optional. */
    var setup by mutableStateOf(detail?.setup.orEmpty())
    /** Semver version label, "1.0.0" when the listing has none. */
    var version by mutableStateOf(detail?.listing?.version?.takeIf { it.isNotEmpty() } ?: "1.0.0")
    /** Free-form discovery tags, at most 5. */
    var tags by mutableStateOf(detail?.listing?.tags?.take(5).orEmpty())
    /** The chosen banner (bytes + content type); null when none is picked. */
    var banner by mutableStateOf<Pair<ByteArray, String>?>(null)
    /** Preview of the chosen banner. */
    var bannerPreview by mutableStateOf<Bitmap?>(null)
    /** Whether to remove the existing listing's banner on publish. */
    var removeBanner by mutableStateOf(false)
    /** Publish as an update of an existing listing. */
    var asUpdate by mutableStateOf((entry as? PublishEntry.Update) != null)
    /** Which listing an update targets. Empty = not chosen yet. */
    var updateTarget by mutableStateOf(listingId.orEmpty())
    /** "Sync from Creator" setting; off unless the listing has it on. */
    var creatorSync by mutableStateOf(detail?.listing?.creatorSync ?: false)
    /** Keys of the fields the user set by hand. */
    val edited = mutableSetOf<ListingField>()
    /** Which listing the form was prefilled from; null without a detail. */
    var filledFor by mutableStateOf<String?>(if (detail != null) listingId else null)

    /** Keeps the picked profile while it still exists; else picks for the entry again. */
    fun onProfilesChanged(entry: PublishEntry, profiles: List<ProfileMeta>) {
        if (profiles.none { it.id == profileId }) profileId = initialShareProfile(profiles, entry)
    }

    fun togglePickedSet(name: String) {
        pickedSets = if (name in pickedSets) pickedSets - name else pickedSets + name
    }

    /** Drops the picked banner and, on publish, the listing's own. */
    fun clearBanner() {
        banner = null
        bannerPreview = null
        removeBanner = true
    }
}

/** The profile preselected for a publish entry, falling back to the first profile. */
internal fun initialShareProfile(profiles: List<ProfileMeta>, entry: PublishEntry): String =
    when (entry) {
        is PublishEntry.New -> entry.profileId
        is PublishEntry.Update ->
            profiles.firstOrNull { it.publishedAs?.listingId == entry.listingId }?.id
        is PublishEntry.Edit -> null
    } ?: profiles.firstOrNull()?.id.orEmpty()
