package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.Scope

/**
 * The values a setup opens with from the add page: every nudity part the model can see, no words,
 * and the effects the setup thumbnails show (pixelate for nudity, a redaction bar for words).
 */
fun freshValues(id: SetupId, ctx: SetupContext): SetupValues = when (id) {
    SetupId.Nudity -> NudityValues(ctx.vocab.defaultParts(), "pixelate", Scope.Region, null)
    SetupId.Words -> WordsValues(emptyList(), "redacted_bar", Scope.Region, null)
    SetupId.Spirals -> SpiralValues(parts = ctx.vocab.defaultParts())
    SetupId.Affirmations -> AffirmValues(ctx.vocab.defaultParts())
}
