/*
 * Draws an untyped list as Frost rows or chips, casting each item to the type its variant expects,
 * so every item must match that variant. Variant 1 wraps variant 2 in a FrostRows group by calling
 * itself. In each row list only the row at index 0 gets first = true.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composable

import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows

// variant picks what the list holds: 0 friends, 1 model sheet, 2 model downloads, 3 rules, else chip labels
@Composable
fun ReadyListLambda(items: List<*>, variant: Int) {
        when (variant) {
            0 -> {
                    items.forEachIndexed { index, item ->
                        val friend = item as FriendsRepository.Friend
                        // Every friend row is active; allowTrigger only changes the subtitle text.
                        FrostRow(friend.name, subtitle = if (friend.allowTrigger) "can control me" else "not allowed yet", icon = FrostIcons.user, active = true, first = index == 0)
                    }
            }

            1 -> {
                    // Variant 2 on its own draws the download rows with no container, so this
                    // branch adds the group around them.
                    FrostRows { ReadyListLambda(items, 2) }
            }

            2 -> {
                    items.forEachIndexed { index, item ->
                        val download = item as ModelDownload
                        // For example, sizeMb 12 shows as "12 MB" at the row's end.
                        FrostRow(download.label, subtitle = download.source + " · AGPL-3.0", value = "${download.sizeMb} MB", first = index == 0)
                    }
            }

            3 -> {
                    items.forEachIndexed { index, item ->
                        val rule = item as Rule
                        // A rule with a null name is labelled by its id.
                        val name = rule.name ?: rule.id
                        FrostRow(name, icon = FrostIcons.fire, active = true, first = index == 0)
                    }
            }

            else -> {
                    for (label in items) {
                        // Any item that is not a String throws ClassCastException here.
                        Chip(label as String)
                    }
            }
        }
}
