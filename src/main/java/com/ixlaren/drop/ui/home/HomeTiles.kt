package com.ixlaren.drop.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.components.Cover
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.rules.EffectNames
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/** The two extra tiles of the fire-by-hand grid. */
enum class GlassyVariant { StopAll, NewTrigger }

/**
 * A manual rule as a tile: its name over what it does (its effects, sets resolved through
 * [effectSets], named by [names]). A tap fires it; a rule that does nothing reports that through
 * [onError] instead. [armed] marks the tile while the session runs.
 */
@Composable
fun RuleTile(
    rule: Rule,
    effectSets: Map<String, List<String>>,
    names: EffectNames,
    armed: Boolean,
    onFire: () -> Unit,
    onError: (String) -> Unit,
) {
    val title = rule.name?.ifEmpty { null } ?: rule.id
    val words = effectWords(rule) { names.of(it) }.flatMap { effectSets[it] ?: listOf(it) }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(FrostRadius.Rl)
            .background(if (armed) DropColors.AccSoft else DropColors.Lift)
            .border(1.dp, if (armed) DropColors.Acc else DropColors.Hair, FrostRadius.Rl)
            .clickable(role = Role.Button) { if (rule.steps.isEmpty()) onError("“$title” does nothing yet") else onFire() }
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(title, style = FrostType.body, color = DropColors.Tx, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (words.isNotEmpty()) Text(joinWords(words.distinct()), style = FrostType.note, color = DropColors.Mut, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A flat tile with one [label]; Stop All is drawn in the error tone. */
@Composable
fun FlatGlassyButton(label: String, variant: GlassyVariant, onClick: () -> Unit) {
    val ink = if (variant == GlassyVariant.StopAll) DropColors.Err else DropColors.Mut
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(FrostRadius.Rl)
            .border(1.dp, ink.copy(alpha = 0.4f), FrostRadius.Rl)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = FrostType.button, color = ink)
    }
}

/** A profile's small cover: its initials on a tile. */
@Composable
fun ProfileThumb(name: String) {
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
    Cover(initials.ifEmpty { "?" }, name, Modifier.size(32.dp), CoverSize.S)
}
