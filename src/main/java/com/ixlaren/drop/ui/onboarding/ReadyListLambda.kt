package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda

import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows

// variant picks what the list holds: 0 friends, 1 model sheet, 2 model downloads, 3 rules, else chip labels
class ReadyListLambda(val items: List<*>, val variant: Int) : Function3<Any, Composer, Int, Unit> {

    override fun invoke(scope: Any, composer: Composer, changed: Int) {
        when (variant) {
            0 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Every item is cast to Friend; any other element type throws
                    // ClassCastException.
                    items.forEachIndexed { index, item ->
                        val friend = item as FriendsRepository.Friend
                        // The subtitle follows allowTrigger, and only the first row gets true for
                        // index == 0.
                        FrostRow(friend.name, null, if (friend.allowTrigger) "can control me" else "not allowed yet", FrostIcons.user, true, null, null, false, null, null, false, index == 0, false, false, composer, 27648, 0, 14306)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }

            1 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Variant 1 nests a variant-2 list inside FrostRows, so its items must be
                    // ModelDownload values too.
                    FrostRows(null, false, rememberComposableLambda(-1683820714, ReadyListLambda(items, 2), composer), composer, 384, 3)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            2 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    items.forEachIndexed { index, item ->
                        val download = item as ModelDownload
                        // The size is shown as text with an MB suffix, e.g. sizeMb 42 gives "42
                        // MB".
                        FrostRow(download.label, null, download.source + " · AGPL-3.0", null, false, "${download.sizeMb} MB", null, false, null, null, false, index == 0, false, false, composer, 0, 0, 14298)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }

            3 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    items.forEachIndexed { index, item ->
                        val rule = item as Rule
                        // A rule without a name falls back to its id.
                        val name = rule.name ?: rule.id
                        FrostRow(name, null, null, FrostIcons.fire, true, null, null, false, null, null, false, index == 0, false, false, composer, 27648, 0, 14310)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    for (label in items) {
                        // A non-string item throws on the cast, and an empty list shows no chips.
                        Chip(label as String, null, false, false, false, null, null, null, composer, 0, 254)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
