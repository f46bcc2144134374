/*
 * Compose pieces for a market listing screen, plus text and route-key helpers. TagPicker holds no
 * state of its own: the current tags and input text come in as parameters, and every change goes
 * out through onTags and onInput, so the caller must store the results and pass them back in for
 * the UI to update. VersionsSection and YourRatingRow draw read-only rows. The byte and count
 * formatters feed those rows and the installs label.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.FrostIcons

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.normalizeTag
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.hairlineTop
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Tag chips plus an input and suggestions for adding up to five tags. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TagPicker(
    tags: List<String>, input: String, suggestions: List<String>,
    onInput: (String) -> Unit, onTags: (List<String>) -> Unit, enabled: Boolean,
) {
    // Shared by the text field, the Add button and the suggestion chips. A tag is appended only if
    // normalizeTag returns non-null, the result is not already present and fewer than five tags
    // exist. The input is cleared in every case, including when nothing was added.
    fun add(raw: String) {
        normalizeTag(raw)?.let { t -> if (t !in tags && tags.size < 5) onTags(tags + t) }
        onInput("")
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tapping a chip removes that tag only while enabled. When disabled, the x icon is hidden
        // and the click does nothing.
        tags.forEach { t ->
            Chip("#$t", icon = if (enabled) FrostIcons.x else null, onClick = {
                if (enabled) onTags(tags - t)
            })
        }
    }
    // Once five tags exist, the input row and the suggestions disappear, matching the limit
    // enforced in add.
    if (tags.size < 5) {
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FrostInput(
                value = input,
                onValueChange = { v -> if (v.endsWith(' ') || v.endsWith(',')) add(v) else onInput(v) },
                modifier = Modifier.weight(1f),
                placeholder = "type a tag", enabled = enabled,
            )
            // The button stays disabled for empty or whitespace-only input, even though add would
            // clear it anyway.
            FrostButton("Add", { add(input) }, enabled = enabled && input.isNotBlank())
        }
        // Suggestions skip tags already chosen. When there is input, a suggestion is kept only if
        // it contains the trimmed input, ignoring case; for example, " ka " matches "Kanto". No
        // more than eight are shown.
        val shown = suggestions
            .filter { it !in tags && (input.isBlank() || it.contains(input.trim(), ignoreCase = true)) }
            .take(8)
        if (shown.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A tapped suggestion goes through add, so it is normalized, checked against the
                // limit and clears the input.
                shown.forEach { t ->
                    Text(
                        text = "#$t",
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .border(1.dp, DropColors.LineWeak, RoundedCornerShape(99.dp))
                            .background(DropColors.Elev)
                            .clickable(enabled = enabled) { add(t) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}

/** The listing's versions as rows. */
@Composable
internal fun VersionsSection(l: MarketListing, detail: String?, canInstall: Boolean) {
    SectionLabel("versions")
    FrostRows {
        // Only the one listing passed in is rendered, giving a single row.
        listOf(l).forEach { fv ->
            val installed = detail != null && fv.version == detail
            // "installed" wins over canInstall. For example, detail "1.2" with version "1.2" shows
            // installed. With neither condition the state is empty and the trailing "· state"
            // suffix is omitted.
            val state = when {
                installed -> "installed"
                canInstall -> "available"
                else -> ""
            }
            Text(
                text = "v${fv.version}  ·  ${fmtBytes(fv.sizeBytes)}" + if (state.isNotEmpty()) "  ·  $state" else "",
                color = DropColors.Tx,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
    }
}

// ── YOUR RATING row (read + write) ──────────────────────────────────────────

/** The user's own star rating with a button to write or edit a review. */
@Composable
internal fun YourRatingRow(rating: Int, onWrite: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .hairlineTop()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("Your rating", style = FrostSans.styles.body.copy(fontWeight = FontWeight.SemiBold),
                color = DropColors.Tx)
            StarsRow(rating.toFloat())
        }
        // Any rating above zero shows "Edit", so zero is treated as not yet reviewed.
        FrostButton(
            text = if (rating > 0) "Edit" else "Write",
            onClick = onWrite,
            variant = ButtonVariant.Secondary,
            size = ButtonSize.Small,
        )
    }
}

// ── Small helpers ────────────────────────────────────────────────────────────

internal fun effectBlurb(fx: PickableEffect): String =
    EFFECT_BLURBS[fx.name] ?: EFFECT_BLURBS[fx.type].orEmpty()

/** The string `name` field of a JSON object, or null. */
internal fun effectDefName(e: JsonElement): String? =
    (e as? JsonObject)
        ?.get("name")
        ?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

/** Encodes a publish entry as a route key. */
internal fun encodePublish(e: PublishEntry): String = when (e) {
    is PublishEntry.Update -> "pu:${e.listingId}"
    is PublishEntry.Edit -> "pe:${e.listingId}"
    is PublishEntry.New -> e.profileId?.takeIf { it.isNotEmpty() }?.let { "pnp:$it" }
        ?: e.sequence?.takeIf { it.isNotEmpty() }?.let { "pns:$it" }
        ?: "pn"
}

/**
 * Integer division truncates, and Locale.US keeps a dot as the decimal separator. For example,
 * 15,000,000 gives "14 MB", 2,000,000 gives "1.9 MB" and 1,536 gives "1 KB". Values below 1024,
 * including negatives, print as bytes.
 */
internal fun fmtBytes(b: Long): String =
    when {
        b >= 10L * 1024 * 1024 -> "${b / (1024 * 1024)} MB"
        b >= 1024 * 1024 -> String.format(java.util.Locale.US, "%.1f MB", b / (1024.0 * 1024.0))
        b >= 1024 -> "${b / 1024} KB"
        else -> "$b B"
    }

/**
 * One decimal is kept below 10k and at a million or more, and rounding is half up. For example,
 * 1,250 gives 12.5, which rounds to 13 and prints "1.3k", and 1,250,000 prints "1.3M". 15,500
 * truncates to "15k". A value such as 9,960 rounds to 100 and prints "10.0k".
 */
internal fun fmtCount(n: Long): String =
    when {
        n >= 1_000_000 -> "${(n / 100_000.0).roundToInt() / 10.0}M"
        n >= 10_000 -> "${n / 1000}k"
        // roundToInt can reach 100 here, which is why results just under 10,000 show "10.0k"
        // rather than switching to the whole-number branch.
        n >= 1_000 -> "${(n / 100.0).roundToInt() / 10.0}k"
        else -> n.toString()
    }

/** The "N installs" meta string (count + pluralized noun). */
internal fun installsText(downloads: Long): String = "${fmtCount(downloads)} install${if (downloads == 1L) "" else "s"}"
