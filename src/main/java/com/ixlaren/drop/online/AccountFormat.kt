package com.ixlaren.drop.online

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// The linkable / shareable platforms, searched first by [platformFor].
val LINK_PLATFORMS: List<LinkPlatform> = listOf(
    LinkPlatform("link", "website", "https://"),
    LinkPlatform("x", "X / Twitter", "https://x.com/you"),
    LinkPlatform("bluesky", "Bluesky", "https://bsky.app/profile/you"),
    LinkPlatform("instagram", "Instagram", "https://instagram.com/you"),
    LinkPlatform("tiktok", "TikTok", "https://tiktok.com/@you"),
    LinkPlatform("youtube", "YouTube", "https://youtube.com/@you"),
    LinkPlatform("twitch", "Twitch", "https://twitch.tv/you"),
    LinkPlatform("discord", "Discord", "https://discord.gg/…"),
    LinkPlatform("telegram", "Telegram", "https://t.me/you"),
    LinkPlatform("reddit", "Reddit", "https://reddit.com/u/you"),
    LinkPlatform("patreon", "Patreon", "https://patreon.com/you"),
    LinkPlatform("kofi", "Ko-fi", "https://ko-fi.com/you"),
    LinkPlatform("throne", "Throne", "https://throne.com/you"),
    LinkPlatform("linktree", "Linktree", "https://linktr.ee/you"),
)

// The subscriber-content sites, searched after [LINK_PLATFORMS].
val LINK_PLATFORMS_SPICY: List<LinkPlatform> = listOf(
    LinkPlatform("onlyfans", "OnlyFans", "https://onlyfans.com/you"),
    LinkPlatform("fansly", "Fansly", "https://fansly.com/you"),
    LinkPlatform("fetlife", "FetLife", "https://fetlife.com/you"),
    LinkPlatform("pornhub", "Pornhub", "https://pornhub.com/model/you"),
)

// Day + month in US locale, e.g. "3 Jun" — the "checked" date on the subscription line.
val DAY_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.US)

// One line describing the itch.io link; [pendingLink] is non-null while linking is being finished
// in the browser.
fun itchSummary(itch: ItchState, pendingLink: String?): String {
    val name = itch.username
    return when {
        // A pending browser link wins over any stored link state.
        pendingLink != null -> "finish linking in your browser · $pendingLink"
        !itch.linked -> "bought Sub Control Mobile there?"
        itch.owned -> "linked as $name"
        else -> "linked as $name · no Sub Control Mobile purchase on this account"
    }
}

// Looks up a platform by its icon key, checking the spicy set last; null if none matches.
fun platformFor(icon: String): LinkPlatform? =
    LINK_PLATFORMS.firstOrNull { it.icon == icon } ?: LINK_PLATFORMS_SPICY.firstOrNull { it.icon == icon }

// One line summarizing the subscription — "active supporter · annual / Pro · checked 3 Jun" — with
// an itch.io buy named as "itch.io purchase" and a dev test switch called out. "checking…" until
// the entitlements are known.
fun subscriptionSummary(e: Entitlements?): String {
    // Null means entitlements are still unknown, not that the user lacks them.
    if (e == null) return "checking…"
    val b = e.billing
    // Every later line assumes premium, so a test switch or itch purchase alone never shows
    // without it.
    if (!e.premium) return "not a supporter"
    // Real billing entitlement takes priority, so the test switch is named only when billing
    // grants nothing.
    if (e.supporterOverride.on && !b.entitled) return "supporter, test switch"
    if (e.itch.owned && !b.entitled) return "itch.io purchase"
    val status = b.status.ifEmpty { "active" }
    val parts = mutableListOf("$status supporter")
    // Drop the tier when it repeats the status, e.g. status "annual" with tier "annual".
    val tier = b.tier.takeUnless { it.isEmpty() || it == status }
    if (tier != null) parts.add(tier)
    // A blank or unparsable timestamp just omits the "checked" part instead of throwing, and the
    // day follows the device's time zone.
    val checked = b.refreshedAt
        .takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?.let { runCatching { DAY_MONTH.format(it.atZone(ZoneId.systemDefault())) }.getOrNull() }
    if (checked != null) parts.add("checked $checked")
    return parts.joinToString(" · ")
}
