/*
 * Renders the optional part of the publish form: a cover preview with buttons to upload, make or
 * remove it, a setup-notes text area, and a tag picker. MarketPublishOptional keeps the typed tag
 * text in remembered state and turns its list-based onTags callback into a per-tag toggle.
 * MarketPublishOptionalColumnContent calls that toggle once for each tag the picker adds or
 * removes. No input applies edits while enabled is false.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostTextArea
import com.ixlaren.drop.ui.theme.FrostRadius

/** Cover / setup instructions / tag picker. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.MarketPublishOptionalColumnContent(
    bitmap: Bitmap?,
    setupText: String,
    enabled: Boolean,
    onSetupChange: (String) -> Unit,
    allTags: List<String>,
    selectedTags: ArrayList<String>,
    onTagSelect: (String) -> Unit,
    onUpload: () -> Unit,
    onMakeOne: () -> Unit,
    showRemove: Boolean,
    onRemove: () -> Unit,
    tagInput: MutableState<String>
) {
    FieldLabel("Cover")
    // The preview appears only when a bitmap is given. It is cropped to a 4:1 strip, and its
    // trailing spacer goes with it.
    bitmap?.let { bm ->
        Image(
            bitmap = bm.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f)
                .clip(FrostRadius.Rm)
        )
        Spacer(Modifier.height(6.dp))
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FrostButton("Upload…", onClick = onUpload, enabled = enabled)
        FrostButton("Make one…", onClick = onMakeOne, enabled = enabled)
        // The Remove button appears only when the caller reports an existing banner through
        // showRemove.
        if (showRemove) {
            FrostButton("Remove", onClick = onRemove, variant = ButtonVariant.Ghost, enabled = enabled)
        }
    }
    Spacer(Modifier.height(12.dp))
    FieldLabel("setup instructions (optional)")
    // Edits are dropped here while disabled, as well as through the enabled flag itself.
    FrostTextArea(
        value = setupText,
        onValueChange = { if (enabled) onSetupChange(it) },
        minHeight = 56.dp,
        enabled = enabled
    )
    Spacer(Modifier.height(12.dp))
    FieldLabel("tags (up to 5)")
    // For example, if the selection is [a, b] and the picker returns [b, c], onTagSelect gets "c"
    // and then "a".
    TagPicker(
        suggestions = allTags,
        input = tagInput.value,
        onInput = { if (enabled) tagInput.value = it },
        tags = selectedTags,
        // Each tag added or removed is one pick.
        onTags = { t -> if (enabled) ((t - selectedTags.toSet()) + (selectedTags - t.toSet())).forEach(onTagSelect) },
        enabled = enabled
    )
    Spacer(Modifier.height(12.dp))
}

/** The publish form's optional part: the cover, setup notes and tags (picked from [vocab] or typed). */
@Composable
internal fun ColumnScope.MarketPublishOptional(
    preview: Bitmap?, hasBanner: Boolean, setup: String, tags: List<String>, vocab: List<String>, enabled: Boolean,
    onUpload: () -> Unit, onMake: () -> Unit, onRemove: () -> Unit, onSetup: (String) -> Unit, onTags: (List<String>) -> Unit,
) {
    // Keeping the typed tag text in remembered state lets it survive recomposition. It starts
    // empty.
    val tagInput = remember { mutableStateOf("") }
    // The selected tags are passed as a new ArrayList. The toggle removes a tag that is already in
    // tags and appends any other: with tags [x], picking x gives [] and picking y gives [x, y].
    MarketPublishOptionalColumnContent(preview, setup, enabled, onSetup, vocab, ArrayList(tags),
        { t -> onTags(if (t in tags) tags - t else tags + t) }, onUpload, onMake, hasBanner, onRemove, tagInput)
}
