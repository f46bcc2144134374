package com.ixlaren.drop.market

/**
 * Lists are kept by reference, so getRuleIds reflects later edits to levels or their rules.
 */
data class SharePick(
    @JvmField val levels: ArrayList<SharePickLevel>,
    @JvmField val manual: ArrayList<SharePickItem>,
    @JvmField val sets: ArrayList<SharePickItem>,
    @JvmField val effects: ArrayList<SharePickItem>,
) {
    // ids of every rule across all levels, in level order
    // A new list is built on each call, so changing the result never alters this pick.
    // Levels are visited by index, in stored order. An empty levels list yields an empty
    // result.
    // Rule ids are appended in rule order. A level with no rules adds nothing, and
    // duplicate ids are kept.
    val ruleIds: ArrayList<String>
        get() = levels.flatMapTo(ArrayList()) { level -> level.rules.map { (it as SharePickItem).id } }
}
