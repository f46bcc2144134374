package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.market.isMirrorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EnterEdge
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.VarOp
import com.ixlaren.drop.core.model.getSetRef
import com.ixlaren.drop.core.model.withSetRef
import com.ixlaren.drop.ui.components.formatDurationCompact
import com.ixlaren.drop.ui.effects.labelFor
import com.ixlaren.drop.ui.effects.rememberEffectFiles

@Composable
fun rememberEffectNames(): EffectNames {
    val files by rememberEffectFiles()
    val friends by AppGraph.friendsRepository.friends.collectAsState()
    // Recomputed only when the files or friends change; with duplicate keys, associate keeps the
    // last entry.
    return remember(files, friends) {
        EffectNames(
            labelOfFile = files.associate { it.name to labelFor(it) },
            friendNameOf = friends.associate { it.userId to it.name },
        )
    }
}

fun ruleAt(profile: Profile, levelId: String?, ruleId: String): Rule? {
    // A null level means the rule is looked up among the manual effects.
    if (levelId == null) return profile.manualEffects.firstOrNull { it.id == ruleId }
    val level = profile.levels.firstOrNull { it.id == levelId }
    return level?.rules?.firstOrNull { it.id == ruleId }
}

fun subject(t: Trigger): String = when (t) {
    // Category names, or "nsfw" when none but the wildcard is set.
    is Trigger.Nsfw -> {
        // Underscores become spaces and case is lowered; ["*", "A_B"] gives "a b".
        val cat = t.classes.filter { it != "*" }
            .map { it.replace('_', ' ').lowercase() }
            .ifEmpty { listOf("nsfw") }
        cat.joinToString("/")
    }
    is Trigger.Text -> readDetail(t)
    is Trigger.Speech -> "speech ${readDetail(t)}"
    is Trigger.AudioOut -> "system audio ${readDetail(t)}"
    is Trigger.HeartRate -> "heart rate ${readDetail(t)}".trimEnd()
    Trigger.Blink -> "blink"
    is Trigger.Pose -> t.pose
    is Trigger.Colour -> "colour ${t.colour}"
    Trigger.Puppyclicker -> "PuppyClicker click"
    Trigger.Manual -> "manual"
    is Trigger.Timer -> "every ${formatDurationCompact(t.everyMs)}"
    is Trigger.Schedule -> scheduleText(t)
    is Trigger.LevelEntered -> when (t.on) {
        EnterEdge.ENTER -> "level entered"
        EnterEdge.UP -> "level entered (up)"
        EnterEdge.DOWN -> "level entered (down)"
    }
}

fun VarOp.symbol(): String = when (this) {
    VarOp.EQ -> "="
    VarOp.NE -> "≠"
    VarOp.LT -> "<"
    VarOp.LE -> "≤"
    VarOp.GT -> ">"
    VarOp.GE -> "≥"
}

fun uniqueSequenceName(wanted: String, taken: Set<String>): String {
    var name = wanted
    // Suffixes stack rather than count up: with "a" and "a_1" taken, "a" becomes "a_1_1".
    while (name in taken) name += "_1"
    return name
}

/**
 * Renames effect set [from] to [to] and repoints every step that used it,
 * keeping the map's order. Null on a blank or taken name or an unknown set;
 * the profile itself when the name is unchanged.
 */
fun withEffectSetRenamed(profile: Profile, from: String, to: String): Profile? {
    val newName = to.trim()
    val sets = profile.effectSets
    if (newName.isEmpty() || !sets.containsKey(from)) return null
    // This check must follow the containsKey(from) check, so an unknown set still gives null, and
    // precede the taken check, since [from] itself is always a key.
    if (newName == from) return profile
    if (sets.containsKey(newName)) return null
    fun rename(name: String) = if (name == from) newName else name
    fun repoint(steps: List<DoStep>) = steps.map {
        if (getSetRef(it) == from) withSetRef(it, newName) else it
    }
    return profile.copy(
        effectSets = sets.entries.associate { (name, steps) -> rename(name) to repoint(steps) },
        levels = profile.levels.map { level ->
            level.copy(rules = level.rules.map { r -> r.copy(steps = repoint(r.steps)) })
        },
        manualEffects = profile.manualEffects.map { r ->
            val renamed = r.id == "set:$from"
            r.copy(
                id = if (renamed) "set:$newName" else r.id,
                name = if (renamed && r.name == from) newName else r.name,
                steps = repoint(r.steps),
            )
        },
    )
}

fun withManualMirror(profile: Profile, set: String, enabled: Boolean): Profile {
    val manual = profile.manualEffects
    return when {
        // Enabling when a mirror already exists falls through to the unchanged profile, so no
        // duplicate mirror is added.
        enabled && !hasManualMirror(profile, set) -> profile.copy(
            manualEffects = manual + Rule(
                id = "set:$set",
                name = set,
                trigger = Trigger.Manual,
                steps = listOf(DoStep.ApplyEffectSet(set)),
                lifetime = Lifetime.TurnedOff,
            ),
        )
        !enabled -> profile.copy(
            manualEffects = manual.filterNot { isMirrorFor(it, set) },
        )
        else -> profile
    }
}
