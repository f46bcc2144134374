package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.market.isMirrorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.LevelEntry
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.VarOp
import com.ixlaren.drop.core.model.setRef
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
            labels = files.associate { it.name to labelFor(it) },
            people = friends.associate { it.userId to it.name },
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
    is Trigger.Text -> t.readDetail()
    is Trigger.Speech -> "speech ${t.readDetail()}"
    is Trigger.AudioOut -> "system audio ${t.readDetail()}"
    is Trigger.HeartRate -> "heart rate ${t.readDetail()}".trimEnd()
    Trigger.Blink -> "blink"
    is Trigger.Pose -> t.pose
    is Trigger.Colour -> "colour ${t.colour}"
    Trigger.Puppyclicker -> "PuppyClicker click"
    Trigger.Manual -> "manual"
    is Trigger.Timer -> "every ${formatDurationCompact(t.everyMs)}"
    is Trigger.Schedule -> t.scheduleText()
    is Trigger.LevelEntered -> when (t.on) {
        LevelEntry.Always -> "level entered"
        LevelEntry.Upgrade -> "level entered (up)"
        LevelEntry.Downgrade -> "level entered (down)"
    }
}

fun VarOp.symbol(): String = when (this) {
    VarOp.Eq -> "="
    VarOp.Ne -> "≠"
    VarOp.Lt -> "<"
    VarOp.Le -> "≤"
    VarOp.Gt -> ">"
    VarOp.Ge -> "≥"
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
        if (it.setRef == from) it.withSetRef(newName) else it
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

/**
 * The sequence [name] is a fork copy of: a market install lands a sequence whose name is taken by
 * other steps beside it as "<name> <n>", n from 2 (market.mergeSequenceSetsFree). Null for any
 * other name.
 */
fun forkOf(name: String): String? =
    Regex("(.+) ([1-9][0-9]*)").matchEntire(name)?.takeIf { it.groupValues[2] != "1" }?.groupValues?.get(1)

/** The sequences of the profile that are fork copies of another of its sequences. */
val Profile.forkCopies: Set<String>
    get() = effectSets.keys.filterTo(LinkedHashSet()) { name -> forkOf(name)?.let { it in effectSets } == true }

/**
 * Switches sequence [original] to its fork copy [copy]: the copy's steps run under the original's
 * name, which the rules use, and the original's stay under the copy's name. Null, so nothing is
 * saved, when either is gone.
 */
fun withForkSwitched(profile: Profile, original: String, copy: String): Profile? {
    val sets = profile.effectSets
    val mine = sets[original] ?: return null
    val theirs = sets[copy] ?: return null
    return profile.copy(effectSets = sets + (original to theirs) + (copy to mine))
}

/**
 * Moves rule [ruleId] from level [fromLevelId] to the end of level [toLevelId]. Null, so nothing is
 * saved, when the rule or the target level is gone.
 */
fun withRuleMoved(profile: Profile, fromLevelId: String, toLevelId: String, ruleId: String): Profile? {
    val rule = ruleAt(profile, fromLevelId, ruleId) ?: return null
    if (profile.levels.none { it.id == toLevelId }) return null
    return profile.copy(levels = profile.levels.map { level ->
        when (level.id) {
            fromLevelId -> level.copy(rules = level.rules.filter { it.id != ruleId } + listOfNotNull(rule.takeIf { toLevelId == fromLevelId }))
            toLevelId -> level.copy(rules = level.rules + rule)
            else -> level
        }
    })
}

fun withManualMirror(profile: Profile, set: String, enabled: Boolean): Profile {
    val manual = profile.manualEffects
    return when {
        // Enabling when a mirror already exists falls through to the unchanged profile, so no
        // duplicate mirror is added.
        enabled && !profile.hasManualMirror(set) -> profile.copy(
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
