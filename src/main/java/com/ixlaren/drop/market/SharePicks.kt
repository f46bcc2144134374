package com.ixlaren.drop.market

import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.data.CreatorSeals

/** What the share-categories picker offers from [bundle]: rules by level, manual rules, sets and effects. */
fun sharePickOf(bundle: ProfileBundle): SharePick {
    val p = bundle.profile
    return SharePick(
        levels = p.levels.mapTo(ArrayList()) { l ->
            SharePickLevel(l.id, l.name, l.rules.mapTo(ArrayList<Any?>()) { SharePickItem(it.id, it.name ?: it.id) })
        },
        manual = p.manualEffects.mapTo(ArrayList()) { SharePickItem(it.id, it.name ?: it.id) },
        sets = p.effectSets.keys.mapTo(ArrayList()) { SharePickItem(it, it) },
        effects = bundle.effects.mapNotNullTo(ArrayList()) { e -> CreatorSeals.effectName(e)?.let { SharePickItem(it, it) } },
    )
}

/** One line on what a shared bundle carries, e.g. "3 rules, 1 manual rule, 2 sets". */
fun shareIncludeSummary(bundle: ProfileBundle): String {
    val p = bundle.profile
    fun n(count: Int, one: String) = if (count == 1) "1 $one" else "$count ${one}s"
    return listOf(
        p.levels.sumOf { it.rules.size } to "rule",
        p.manualEffects.size to "manual rule",
        p.effectSets.size to "set",
        bundle.effects.size to "effect",
    ).filter { it.first > 0 }.joinToString(", ") { n(it.first, it.second) }.ifEmpty { "nothing yet" }
}

/** A tag as the market keeps it: trimmed, lower case, spaces as "-", letters, digits and "-" only, at most 24; null when nothing is left. */
fun normalizeTag(raw: String): String? =
    raw.trim().lowercase().replace(Regex("\\s+"), "-").filter { it.isLetterOrDigit() || it == '-' }
        .trim('-').take(24).ifEmpty { null }

/** A plain file name: not blank, no path separators, not "." or "..". */
fun isBareFileName(name: String): Boolean =
    name.isNotBlank() && '/' !in name && '\\' !in name && name != "." && name != ".."
