/*
 * Composables for marketplace reviews: a read-only row for one review, a sheet to write or edit
 * your own, a sign-in prompt, and a five-star picker. ReviewSheet keeps the draft rating and text
 * in remembered state, feeds the rating to StarPicker, and passes both, plus its MarketSubmission,
 * to onPost. That submission's busy flag gates both dismissal and the sheet's enabled state.
 * SignInHint watches the model's signedIn flow and draws nothing once it is true.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.selection.selectable
import com.ixlaren.drop.market.MarketReview
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.hairlineTop
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostSize

/**
 * Lays out the avatar on the left and a text column on the right, with a hairline above each row
 * so stacked reviews are separated.
 */
@Composable
fun ReviewRow(review: MarketReview, modifier: Modifier = Modifier) {
    val label = review.body
    val author = review.username
    val avatar = review.avatarUrl
    Row(
        modifier = modifier
            .fillMaxWidth()
            .hairlineTop()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MarketAvatar(author, null, size = 26.dp, url = avatar)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f, fill = true),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank username falls back to "someone". It is kept to one line with an
                // ellipsis so the tag and stars stay on the same line.
                Text(
                    text = author.ifBlank { "someone" },
                    color = DropColors.Tx,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FrostSans.styles.body.copy(fontWeight = FontWeight.SemiBold),
                )
                // Only reviews with the verified flag get the "creator" tag.
                if (review.verified) {
                    Tag("creator", tone = Tone.Acc)
                }
                // The integer rating is widened to Float for StarsRow.
                StarsRow(review.rating.toFloat(), Modifier, 10)
            }
            // A rating-only review with a blank body shows just the name line.
            if (label.isNotBlank()) {
                Text(
                    text = label,
                    color = DropColors.Mut,
                    style = FrostSans.styles.small,
                )
            }
        }
    }
}

/// "Write a review": 1–5 stars + an optional comment. Prefilled (and editable)
/// if you already left one.
@Composable
fun ReviewSheet(
    existing: MarketReview?,
    onPost: (rating: Int, body: String, submission: MarketSubmission) -> Unit,
    onRemove: (MarketReview) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so these start from existing only on first composition. A new review
    // starts at 0, with no star lit.
    var rating by remember { mutableIntStateOf(existing?.rating ?: 0) }
    var body by remember { mutableStateOf(existing?.body ?: "") }
    // One MarketSubmission lives as long as this sheet. Its busy flag is read both by dismiss and
    // by the sheet's enabled state.
    val submission = remember { MarketSubmission() }
    // Closing is ignored while a submission is in flight.
    val dismiss = remember { { if (!submission.busy) onDismiss() } }

    FrostSheet(
        title = if (existing == null) "Write a review" else "Your review",
        onDismiss = dismiss,
        enabled = !submission.busy,
    ) {
        // Tapping star n sets rating to n. For example, tapping the third star gives 3.
        StarPicker(rating, onRate = { rating = it })
        OutlinedTextField(
            value = body,
            onValueChange = { body = it },
            modifier = Modifier.fillMaxWidth(),
        )
        FrostButton(
            text = "Post",
            onClick = { onPost(rating, body, submission) },
        )
        // The Remove button exists only when editing, and it hands back the same review object the
        // sheet was opened with.
        if (existing != null) {
            FrostButton(
                text = "Remove",
                onClick = { onRemove(existing) },
                variant = ButtonVariant.Ghost,
            )
        }
    }
}

@Composable
fun SignInHint(model: MarketViewModel, onSignIn: () -> Unit) {
    // collectAsState recomposes this when sign-in changes, and the early return then emits
    // nothing.
    val signedIn = model.signedIn.collectAsState().value
    if (signedIn) return
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(14.dp))
        FrostButton(
            text = "Sign in to review and publish",
            onClick = onSignIn,
            variant = com.ixlaren.drop.ui.components.ButtonVariant.Ghost,
            size = ButtonSize.Small,
        )
    }
}

/**
 * Draws five stars, each a selectable item with the radio-button role. Star n is lit when n ≤
 * rating, so a rating of 3 lights stars 1–3 and leaves 4–5 in the hairline colour. The icon's own
 * description is null, and the semantics block labels each star "n stars" instead. The star keeps
 * a full touch-target size, but the 6dp inner padding draws it smaller.
 */
@Composable
fun StarPicker(rating: Int, modifier: Modifier = Modifier, onRate: (Int) -> Unit) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        (1..5).forEach { value ->
            Icon(
                imageVector = FrostIcons.star,
                contentDescription = null,
                tint = if (value <= rating) DropColors.Warn else DropColors.Hair,
                modifier = Modifier
                    .size(FrostSize.touch)
                    .semantics { contentDescription = "$value stars" }
                    .selectable(
                selected = value <= rating,
                role = Role.RadioButton,
                onClick = { onRate(value) },
            )
                    .padding(6.dp),
            )
        }
    }
}
