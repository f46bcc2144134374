/*
 * Holds three separate suspend helpers for Compose screens. The first fills a market update form
 * from the listing's details. The second ends a pending press interaction. The third fades an
 * alpha and then runs a callback.
 */
package com.ixlaren.drop.online

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.ui.market.ListingField
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.ShareForm

/**
 * Loads the listing being updated, once per target, and fills every field the user
 * hasn't edited yet. An error message goes to [updateError].
 */
internal suspend fun applyMarketDetail(
    form: ShareForm,
    model: MarketViewModel,
    updateError: MutableState<String?>,
    isEdit: Boolean,
) {
    val targetId = form.updateTarget
    // Cleared on every call, including when `isEdit` returns early.
    updateError.value = null
    if (isEdit) return
    // `filledFor` makes sure each target is loaded only once, even when this runs again.
    if (form.asUpdate && targetId.isNotEmpty() && form.filledFor != targetId) {
        when (val r = model.repo.detail(targetId)) {
            is MarketResult.Ok -> if (form.updateTarget == r.value.listing.id) {
                form.filledFor = r.value.listing.id
                // Fields the user has already edited keep their values.
                val edited = form.edited
                if (ListingField.Title !in edited) form.title = r.value.listing.title
                if (ListingField.Description !in edited)
                    form.description = r.value.description
                if (ListingField.Setup !in edited)
                    form.setup = r.value.setup
                if (ListingField.Tags !in edited)
                    // Only the first five tags are copied.
                    form.tags = r.value.listing.tags.take(5)
            }
            is MarketResult.Err -> updateError.value = r.message
        }
    }
}

suspend fun releasePress(interactionState: MutableState<PressInteraction.Press?>, pressed: Boolean, interactionSource: MutableInteractionSource?) {
    val press = interactionState.value
    if (press != null) {
        // A press still held ends as `Release`, and any other press ends as `Cancel`. With no
        // source, the press is dropped without an event.
        interactionSource?.emit(
            if (pressed) PressInteraction.Release(press) else PressInteraction.Cancel(press),
        )
        // Clearing the state makes a second call do nothing.
        interactionState.value = null
    }
}

suspend fun animateAllow(alphaAnim: Animatable<Float, AnimationVector1D>, allow: Boolean, standardFade: TweenSpec<Float>, afterAnim: () -> Unit) {
    alphaAnim.animateTo(if (allow) 1f else 0f, standardFade)
    // Runs only after the fade completes, because an interrupted `animateTo` throws and skips this
    // line.
    afterAnim()
}
