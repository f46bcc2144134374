/*
 * Composables for the home screen: a grid of rule tiles fired by hand with a short-lived error
 * line, a list of recent fires with relative times, a block of rows that need attention, a capped
 * profile switcher, and a clock that ticks once a minute. The only state kept here is the error
 * text in FireByHand and the time produced by rememberCountdownClock. Every other action goes up
 * through callbacks. Rows are drawn through HomeRow, and `first` marks the top row of each group.
 */
package com.ixlaren.drop.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.ui.components.HomeRow
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.TileGrid
import com.ixlaren.drop.ui.onboarding.SetupPath
import com.ixlaren.drop.ui.rules.rememberEffectNames
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import kotlinx.coroutines.delay

@Composable
fun FireByHand(
    rules: List<Rule>,
    effectSets: Map<String, List<String>>,
    showStopAll: Boolean,
    onFire: (Rule) -> Unit,
    onStopAll: () -> Unit,
    onNewTrigger: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One error slot is shared by every RuleTile through onError, so the grid shows at most one
    // message below it, and a newer error replaces an older one.
    var error by remember { mutableStateOf<String?>(null) }
    // Clears the error message again after a moment.
    LaunchedEffect(error) {
        if (error != null) {
            // The effect is keyed on the error, so a new message within the three seconds restarts
            // the wait. Setting it to null runs the effect again, and then it does nothing.
            delay(3_000)
            error = null
        }
    }
    val names = rememberEffectNames()

    // Tiles are built as composable lambdas so that TileGrid can lay out rule tiles and buttons
    // the same way. The order is the rules, then Stop All only while showStopAll is set, then New
    // Trigger last every time. For example, three rules with showStopAll set give five tiles.
    val tiles: List<@Composable () -> Unit> =
        buildList {
            rules.forEach { r ->
                add {
                    RuleTile(
                        rule = r,
                        effectSets = effectSets,
                        names = names,
                        armed = showStopAll,
                        onFire = { onFire(r) },
                        onError = { error = it },
                    )
                }
            }
            if (showStopAll) add { FlatGlassyButton("Stop All", GlassyVariant.StopAll, onStopAll) }
            add { FlatGlassyButton("New Trigger", GlassyVariant.NewTrigger, onNewTrigger) }
        }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        TileGrid(tiles, Modifier, 2, 10.dp) { it() }
        error?.let { Text(it, color = DropColors.Err, style = FrostType.note, modifier = Modifier.padding(top = 8.dp)) }
    }
}

@Composable
fun FiredHereList(fires: List<FireLog.Fired>, nowMs: Long, modifier: Modifier = Modifier) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        // Only the first five entries of the given list are shown, in the order the caller passes
        // them.
        fires.take(5).forEachIndexed { i, fired ->
            val who = fired.name
            val source = fired.source
            // A fire stamped later than nowMs is clamped to zero elapsed, so it reads "just now"
            // instead of a negative age.
            val elapsed = (nowMs - fired.atUnixMs).coerceAtLeast(0L)
            val ago = elapsed.let { s ->
                val secs = s / 1000
                // Integer division truncates each unit. For example, 90 s gives "1 min ago", 7,250
                // s gives "2h ago", and 59 s gives "just now".
                when {
                    secs < 60 -> "just now"
                    secs < 3600 -> "${secs / 60} min ago"
                    secs < 86400 -> "${secs / 3600}h ago"
                    else -> "${secs / 86400}d ago"
                }
            }
            // Local fires show only the age. Friend and creator fires put the source's name before
            // it.
            val by = when (source) {
                FireLog.Source.Local -> ago
                is FireLog.Source.Friend -> "${source.name} · $ago"
                is FireLog.Source.Creator -> "${source.name} · $ago"
            }
            val when_ = when (source) {
                FireLog.Source.Local -> "you"
                is FireLog.Source.Friend -> "friend"
                is FireLog.Source.Creator -> "creator"
            }
            // A null fire name is shown as an empty title.
            HomeRow(who.orEmpty(), meta = by, tag = when_, first = i == 0)
        }
    }
}

@Composable
fun HomeNeeds(
    isSetup: Boolean,
    pendingLabel: String?,
    missingModel: Pair<String, ModelState>?,
    otherPath: SetupPath?,
    onResume: () -> Unit,
    onReviewModel: () -> Unit,
    onSetUp: (SetupPath) -> Unit,
    onDismissOther: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While setup is unfinished, only the resume row is shown and the other needs are hidden.
    if (isSetup) {
        Column(modifier = modifier) {
            SectionLabel("Get started")
            SetupUnfinishedRow(onResume)
        }
        return
    }
    // With nothing pending, no Column is emitted at all, so the caller's modifier takes no space.
    if (pendingLabel == null && missingModel == null && otherPath == null) return
    Column(modifier = modifier) {
        if (pendingLabel != null) PendingLockRow(pendingLabel)
        // firstRow is derived from which earlier rows are absent, so the topmost row shown is the
        // one marked first. PendingLockRow always marks itself first because nothing comes before
        // it.
        if (missingModel != null) ModelMissingRow(missingModel.first, missingModel.second, firstRow = pendingLabel == null, onReview = onReviewModel)
        if (otherPath != null) OtherPathRow(otherPath, firstRow = pendingLabel == null && missingModel == null, onSetUp = { onSetUp(otherPath) }, onDismiss = onDismissOther)
    }
}

@Composable
fun ModelMissingRow(
    label: String,
    state: ModelState,
    firstRow: Boolean,
    onReview: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows the download progress in percent while the model is downloading.
    val progress = (state as? ModelState.Downloading)?.let { downloading ->
        downloading.progress?.let { "${(it * 100).toInt()}%" } ?: "downloading"
    }
    val title = "$label is not downloaded yet"
    // The Review button appears only when the model is not downloading. While it downloads, the
    // tag shows a percentage, such as 0.425 giving "42%", or "downloading" when progress is null.
    val trailing: (@Composable () -> Unit)? =
        if (progress == null) {
            { TextButton(onClick = onReview) { Text("Review") } }
        } else {
            null
        }
    HomeRow(
        title,
        modifier,
        tag = progress,
        first = firstRow,
        leading = { NeedsIcon(Icons.Outlined.Warning) },
        trailing = trailing,
    )
}

@Composable
fun NeedsIcon(icon: ImageVector) {
    // The null content description leaves the icon out of accessibility output, since the row's
    // text carries the meaning.
    Icon(icon, null, Modifier.size(18.dp), tint = DropColors.Mut)
}

@Composable
fun OtherPathRow(
    path: SetupPath,
    firstRow: Boolean,
    onSetUp: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every path other than SetupPath.Control gets the self-rules title.
    val title = if (path == SetupPath.Control) "Let someone control you" else "Set up rules for yourself"
    HomeRow(
        title,
        modifier,
        first = firstRow,
        leading = { NeedsIcon(Icons.Outlined.Add) },
        trailing = {
            Row {
                TextButton(onClick = onSetUp) { Text("Set up") }
                IconButton(onClick = onDismiss) { NeedsIcon(Icons.Outlined.Close) }
            }
        },
    )
}

@Composable
fun PendingLockRow(label: String, modifier: Modifier = Modifier) {
    HomeRow(label, modifier, first = true, leading = { NeedsIcon(Icons.Outlined.Lock) })
}

@Composable
fun SetupUnfinishedRow(onResume: () -> Unit, modifier: Modifier = Modifier) {
    HomeRow(
        "Setup unfinished",
        modifier,
        first = true,
        leading = { NeedsIcon(Icons.Outlined.Settings) },
        trailing = { TextButton(onClick = onResume) { Text("Resume") } },
    )
}

@Composable
fun SwitchProfileList(
    profiles: List<ProfileMeta>,
    updatable: Set<String>,
    onOpen: (ProfileMeta) -> Unit,
    onSeeAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        // At most three profiles are listed. The "See all" row below is added only when more than
        // three exist.
        profiles.take(3).forEachIndexed { i, meta ->
            val name = meta.displayTitle()
            // A creator that is blank after trimming is shown as "you".
            val who = meta.creator.trim().ifEmpty { "you" }
            val tag = if (meta.id in updatable) "update available" else null
            // Null tags are dropped before joining, so the result is either "by you" or "by you ·
            // update available".
            val meta2 = listOf("by $who", tag).filterNotNull().joinToString(" · ")
            HomeRow(name, meta = meta2, first = i == 0, chevron = true, onClick = { onOpen(meta) }, leading = { ProfileThumb(name) })
        }
        if (profiles.size > 3) HomeRow("See all", chevron = true, onClick = onSeeAll)
    }
}

@Composable
fun rememberCountdownClock(deadline: Long?): State<Long> =
    produceState(initialValue = System.currentTimeMillis(), deadline) {
        while (deadline != null && System.currentTimeMillis() < deadline) {
            value = System.currentTimeMillis()
            delay(60_000)
        }
    }
