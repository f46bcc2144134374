/*
 * Snapshots the share form into a ShareDraft and hands it to the view model's publisher. The
 * verification dialog's request serves as the confirm step, and a completion callback runs on
 * success. Invoking it while a publish is already running does nothing.
 */
package com.ixlaren.drop.ui.market

/** Construiește ciorna din formular și pornește publicarea. */
internal class MarketPublishAction(
    private val model: MarketViewModel,
    private val entry: PublishEntry,
    private val editing: Boolean,
    private val form: ShareForm,
    private val withCreatorSync: Boolean,
    private val verification: MarketPublishVerification,
    private val onDone: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        val entry = entry
        // Only an Edit entry carries a listing id. Any other entry leaves it null, which the
        // publisher treats as a new publish rather than an edit.
        val editListingId = (entry as? PublishEntry.Edit)?.listingId
        val updateTarget = if (editing) null
        else form.updateTarget.takeIf { form.asUpdate }
        // In sequence mode the profile id is dropped, so the publisher falls back to the active
        // profile.
        val profileId = if (form.sequenceMode) null else form.profileId
        val sequence = !editing && form.sequenceMode
        // toList copies the picked sets, so later form changes don't alter the draft.
        val pickedSets = form.pickedSets.toList()
        val include = form.include
        val username = form.username
        val title = form.title.trim()
        val description = form.description.trim()
        val setup = form.setup.trim()
        val version = form.version
        val tags = form.tags
        val banner = form.banner
        val removeBanner = form.removeBanner
        val creatorSync = if (withCreatorSync) form.creatorSync else null
        val draft = ShareDraft(
            editListingId = editListingId,
            updateExisting = updateTarget,
            profileId = profileId,
            sequence = sequence,
            pickedSets = pickedSets,
            include = include,
            username = username,
            title = title,
            description = description,
            setup = setup,
            version = version,
            tags = tags,
            banner = banner,
            removeBanner = removeBanner,
            creatorSync = creatorSync,
        )
        val confirm = verification::request
        // After success, verification is made inactive so any later request is cancelled at once,
        // and the edited-field set is cleared.
        val onPublished = {
            verification.active = false
            form.edited.clear()
            onDone()
        }
        model.publisher.publish(draft, confirm, onPublished)
    }
}
