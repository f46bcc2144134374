/*
 * Shows a dismissable warning banner whenever NsfwFitNotices.current holds a notice, and offers
 * ways to resolve it. The notice is collected as Compose state, so the banner recomposes on each
 * change and emits nothing while the value is null. A message row names the notice title and both
 * models, a chip shows the selected model, and a button row does one of three things: switches
 * settings to the author's model, hands the notice to the caller through onAction, or starts the
 * match-everything rewrite. The switch and use-anyway buttons both clear the notice through
 * NsfwFitNotices.dismiss right after acting.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.market.NsfwFitNotice
import com.ixlaren.drop.market.NsfwFitNotices
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.RuleChip
import com.ixlaren.drop.ui.components.RuleChipTone
import com.ixlaren.drop.ui.components.RuleGrammar
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.ink
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostMono
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans
import kotlinx.coroutines.launch

/**
 * Banner for the current NSFW fit notice: the author's model classes that the selected
 * model has no equivalent for, with action chips and a dismiss button. Shows nothing
 * while there is no notice.
 *
 * [onAction] receives the notice when an action chip asks for it; "Match everything" reports a
 * failure through [onToast].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NsfwFitBanner(modifier: Modifier = Modifier, onAction: (NsfwFitNotice) -> Unit = {}, onToast: (String) -> Unit = {}) {
    val notice by NsfwFitNotices.current.collectAsState()
    // Copying the delegated state into a local gives the rest of the body a non-null notice. A
    // null notice returns before anything is laid out, so the banner takes no space.
    val current = notice ?: return
    val model = current.authorModel
    // Resolved from the nearest ViewModel store owner, so it is the same instance other
    // composables under that owner receive.
    val settings = viewModel<SettingsViewModel>()
    // Scope bound to this composition; click handlers are not suspend contexts, so the settings
    // write is launched through it.
    val scope = rememberCoroutineScope()
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(FrostRadius.Rm)
                .background(DropColors.Lift, RectangleShape)
                .padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null content description marks the icon as decorative; the text beside it carries
            // the warning.
            Icon(
                FrostIcons.warning,
                null,
                modifier = Modifier.size(14.dp).padding(top = 1.dp),
                tint = Tone.Warn.ink(),
            )
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(current.title) }
                    // With author model label A and selected model label B, this reads "<title>
                    // uses A classes B has no equivalent for. They never match." Without an author
                    // model, "A classes" becomes just "classes".
                    append(
                        " uses " + (model?.label?.plus(" classes") ?: "classes") +
                            " ${current.model.label} has no equivalent for. " +
                            "They never match.",
                    )
                },
                modifier = Modifier.weight(1f).padding(top = 2.dp),
                color = DropColors.Tx,
                style = FrostSans.styles.body.copy(fontSize = 12.sp),
            )
            // Hides the notice without touching settings or rules.
            FrostIconButton(FrostIcons.x, "Dismiss", onClick = { NsfwFitNotices.dismiss() }, size = 28.dp)
        }
        FlowRow(
            modifier = Modifier.padding(end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A single plain chip naming the selected model, the one the author's classes have no
            // equivalent in.
            RuleChip(
                label = current.model.label,
                modifier = Modifier,
                icon = null,
                tone = RuleChipTone.Plain,
                content = null,
            )
        }
        FlowRow(
            modifier = Modifier.padding(end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shown only when the notice names an author model. The launched update copies the
            // settings with nsfwModel set to that model's id, and dismiss runs at once without
            // waiting for the write to finish.
            current.authorModel?.let { author ->
                TextButton(
                    onClick = {
                        scope.launch { settings.update { it.copy(nsfwModel = author.id) } }
                        NsfwFitNotices.dismiss()
                    },
                ) {
                    Text("Use ${author.label}")
                }
            }
            // The caller receives the notice before it is dismissed, so it still has the title and
            // both models to act on.
            TextButton(
                onClick = {
                    onAction(current)
                    NsfwFitNotices.dismiss()
                },
            ) {
                Text("Use my model anyway")
            }
            // Rewrites the unfit rules to match every class of the selected model; the notice
            // clears once the profile is saved.
            TextButton(onClick = NsfwFitBannerLaunch(scope, onToast, 0)::invoke) { Text("Match everything") }
        }
        // Only a downloadable author model gets the switch-and-download note.
        if (model != null && model.source is NsfwModelSource.Download) {
            Text(
                "Use ${model.label} switches the model and downloads it.",
                color = DropColors.Mut,
                style = FrostSans.styles.note,
            )
        }
    }
}
