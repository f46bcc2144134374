package com.ixlaren.drop.ui

import com.ixlaren.drop.core.model.ProfileMeta

/**
 * Берём [ProfileMeta.displayTitle] активного профиля; без профиля/активного — "Profile".
 */
fun activeProfileName(activeId: String?, profiles: List<ProfileMeta>): String =
    profiles.firstOrNull { it.id == activeId }?.displayTitle() ?: "Profile"

/**
 * Подпись: title активного профиля (если есть) и число профилей, например «Title · 3 profiles».
 */
fun activeProfileTitleSummary(
    activeId: kotlinx.coroutines.flow.Flow<String?>,
    profiles: kotlinx.coroutines.flow.Flow<List<ProfileMeta>>,
): kotlinx.coroutines.flow.Flow<String> =
    kotlinx.coroutines.flow.combine(profiles, activeId) { list, id ->
        val title = list.firstOrNull { it.id == id }?.title ?: ""
        (if (title.isEmpty()) "" else "$title · ") +
            list.size.let { "$it " + if (it == 1) "profile" else "profiles" }
    }
