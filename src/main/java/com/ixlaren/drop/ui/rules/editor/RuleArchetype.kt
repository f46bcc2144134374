package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger

/**
 * Rule archetypes the editor offers; the step editor changes shape with the choice.
 */
enum class Arch { Cover, Screen, Device, Set }

/**
 * Display text for one rule archetype: its glyph, name, subtitle, the heading of its "do" part and
 * a hint for the title.
 */
internal data class ArchCopy(val glyph: String, val name: String, val sub: String, val doHead: String, val titleHint: String)

internal val ARCH_COPY = mapOf(
    Arch.Cover to ArchCopy("▓", "Cover", "censor what the detector finds", "Apply Effect", "Redact the word"),
    Arch.Screen to ArchCopy("◉", "Screen effect", "take over the whole screen", "Apply Effect", "Deep spiral"),
    Arch.Device to ArchCopy("⌁", "Effects and Integrations", "shocks, chastity, toys, audio", "Fire", "Punish the slip"),
    Arch.Set to ArchCopy("⧉", "Sequence", "compose multiple effects", "Run", "Raven drop"),
)

// ── kind tiers ───────────────────────────────────────────────────────────────

internal val REGION_KINDS = setOf("text", "nsfw", "colour")
internal val DEBOUNCE_KINDS = setOf("text", "nsfw", "colour", "speech", "audio_out")
/**
 * This is the same set object, so changing which kinds debounce also changes which recount.
 */
internal val RECOUNT_KINDS = DEBOUNCE_KINDS
internal val VOICE_KINDS = setOf("speech", "audio_out")
private val TEXT_SPEECH_AUDIO_KINDS = setOf("text", "speech", "audio_out")

/** First-step verbs that make a rule an [Arch.Device] rule. */
internal val DEVICE_VERBS = setOf("open_shock", "buttplug", "chaster_add_time", "play_audio", "stop_audio")

// ── presets ──────────────────────────────────────────────────────────────────
// Cooldown choices, in milliseconds.

internal val COOLDOWN_PRESETS: List<Pair<Long, String>> = listOf(
    0L to "none", 10_000L to "10s", 30_000L to "30s", 120_000L to "2m", 600_000L to "10m",
)

// ── time ladders ─────────────────────────────────────────────────────────────
// Log-spaced span choices, in milliseconds.
internal val SPAN_LADDER: List<Pair<Long, String>> = listOf(
    100L to "0.1s", 200L to "0.2s", 500L to "0.5s",
    1_000L to "1s", 2_000L to "2s", 3_000L to "3s", 4_000L to "4s", 5_000L to "5s",
    6_000L to "6s", 7_000L to "7s", 8_000L to "8s", 9_000L to "9s",
    10_000L to "10s", 20_000L to "20s", 30_000L to "30s", 45_000L to "45s",
    60_000L to "60s", 120_000L to "2m", 240_000L to "4m", 360_000L to "6m",
    480_000L to "8m", 600_000L to "10m", 900_000L to "15m", 1_800_000L to "30m",
    3_600_000L to "1h", 7_200_000L to "2h", 10_800_000L to "3h", 14_400_000L to "4h",
    18_000_000L to "5h", 21_600_000L to "6h", 43_200_000L to "12h",
    86_400_000L to "24h",
)

internal val LIFE_LABELS = mapOf(
    LifeMode.Keep to "keep current",
    LifeMode.While to "while detected",
    LifeMode.For to "set time",
    LifeMode.Off to "until off",
    LifeMode.Mantra to "until you say it",
)

/** The trailing `timeout` in the steps is how cooldown lives in the data. Only a
 *  rule-scoped timeout counts. */
internal fun cooldownOf(rule: Rule): Long? {
    // Only the very last step is examined, so a rule-scoped timeout earlier in the list is never
    // read as the cooldown.
    val last = rule.steps.lastOrNull() as? DoStep.Timeout ?: return null
    return if (last.scope == TimeoutScopeKind.ThisRule) last.durationMs else null
}

/** Replaces a trailing rule-scoped timeout with one for [cooldownMs]; none when it is null or not positive. */
internal fun withCooldown(steps: List<DoStep>, cooldownMs: Long?): List<DoStep> {
    val trailingScope = (steps.lastOrNull() as? DoStep.Timeout)?.scope
    // Only a rule-scoped trailing timeout is dropped; a timeout of any other scope stays, and a
    // new cooldown goes after it. [effect, Timeout(ThisRule, 30000)] with 10000 gives [effect,
    // Timeout(ThisRule, 10000)]; with null or 0 it gives [effect].
    val base = steps.dropLast(if (trailingScope == TimeoutScopeKind.ThisRule) 1 else 0)
    return if (cooldownMs != null && cooldownMs > 0L) base + DoStep.Timeout(TimeoutScopeKind.ThisRule, cooldownMs)
    else base
}

/**
 * These keys must match the strings in the kind sets above. Renaming one silently moves its
 * trigger out of those tiers.
 */
internal fun Trigger.kindKey(): String = when (this) {
    is Trigger.Text -> "text"
    is Trigger.Nsfw -> "nsfw"
    is Trigger.Speech -> "speech"
    is Trigger.AudioOut -> "audio_out"
    is Trigger.HeartRate -> "heart_rate"
    Trigger.Blink -> "blink"
    is Trigger.Pose -> "pose"
    is Trigger.Colour -> "colour"
    Trigger.Manual -> "manual"
    is Trigger.LevelEntered -> "level_entered"
    is Trigger.Timer -> "timer"
    is Trigger.Schedule -> "schedule"
    Trigger.Puppyclicker -> "puppyclicker"
}

/**
 * These tags are compared against DEVICE_VERBS and the literals in deriveArch, so they must stay
 * in step.
 */
internal fun DoStep.verbTag(): String = when (this) {
    is DoStep.ApplyEffect -> "apply_effect"
    is DoStep.FlashScreen -> "flash_screen"
    is DoStep.PlayAudio -> "play_audio"
    is DoStep.StopAudio -> "stop_audio"
    is DoStep.PlayVideo -> "play_video"
    is DoStep.StopVideo -> "stop_video"
    is DoStep.Text -> "text"
    is DoStep.Video -> "video"
    is DoStep.IncreaseLevel -> "increase_level"
    is DoStep.Timeout -> "timeout"
    is DoStep.ApplyEffectSet -> "apply_effect_set"
    is DoStep.Wait -> "wait"
    is DoStep.WaitBlink -> "wait_blink"
    is DoStep.WaitPose -> "wait_pose"
    is DoStep.AdjustSystemVolume -> "adjust_system_volume"
    is DoStep.OpenShock -> "open_shock"
    is DoStep.ChasterAddTime -> "chaster_add_time"
    is DoStep.DiscordShame -> "discord_shame"
    is DoStep.SendNotification -> "send_notification"
    is DoStep.Buttplug -> "buttplug"
    is DoStep.Marker -> "marker"
    is DoStep.Goto -> "goto"
    is DoStep.If -> "if"
    is DoStep.Else -> "else"
    is DoStep.End -> "end"
    is DoStep.SetVar -> "set_var"
}

/**
 * Picks the archetype a saved rule shows as, from its first step.
 */
internal fun deriveArch(rule: Rule): Arch {
    // A rule with no steps shows as Cover.
    val first = rule.steps.firstOrNull() ?: return Arch.Cover
    val tag = first.verbTag()
    // The device check runs before the others, and discord_shame and send_notification count as
    // Device without being in DEVICE_VERBS.
    if (tag in DEVICE_VERBS || tag == "discord_shame" || tag == "send_notification") return Arch.Device
    if (first is DoStep.ApplyEffectSet) return Arch.Set
    if (first is DoStep.ApplyEffect && first.scope == Scope.WholeScreen) return Arch.Screen
    if (first is DoStep.FlashScreen) return Arch.Screen
    return Arch.Cover
}

/** The editor mode for a lifetime; null for [Lifetime.LevelChange]. */
internal fun lifeModeOf(lifetime: Lifetime): LifeMode? = when (lifetime) {
    is Lifetime.ConditionEnds -> LifeMode.While
    is Lifetime.For -> LifeMode.For
    Lifetime.TurnedOff -> LifeMode.Off
    is Lifetime.MantraSpoken -> LifeMode.Mantra
    // LevelChange has no editor mode; its null makes lifeModesFor put Keep first.
    Lifetime.LevelChange -> null
}

/** Lifetime modes offered for this archetype and trigger kind. [LifeMode.While] is only
 *  offered for region kinds; [LifeMode.Keep] comes first unless [current] is one of the options. */
internal fun lifeModesFor(arch: Arch, compact: Boolean, kind: String, current: LifeMode?): List<LifeMode> {
    // Compact mode never offers While, whatever the kind.
    var opts = if (compact) listOf(LifeMode.For, LifeMode.Off, LifeMode.Mantra)
    else if (arch == Arch.Screen) listOf(LifeMode.For, LifeMode.While, LifeMode.Off, LifeMode.Mantra)
    else listOf(LifeMode.While, LifeMode.For, LifeMode.Off, LifeMode.Mantra)
    // This runs after the archetype choice, so even Screen loses While for non-region kinds.
    if (kind !in REGION_KINDS) opts = opts.filter { it != LifeMode.While }
    // Keep is prepended when current is null or was filtered out. For example, current While with
    // kind "speech" yields [Keep, For, Off, Mantra].
    return if (current != null && current in opts) opts else listOf(LifeMode.Keep) + opts
}

/** The phrase list of text, speech and audio-out triggers; null for other kinds. */
internal fun Trigger.phrasesOrNull(): List<Phrase>? = when (this) {
    is Trigger.Text -> phrases
    is Trigger.Speech -> phrases.map { Phrase.fuzzy(it) }
    is Trigger.AudioOut -> phrases.map { Phrase.fuzzy(it) }
    else -> null
}

/**
 * The list replaces the phrases wholesale. Triggers without phrases come back unchanged.
 */
internal fun Trigger.withPhrases(list: List<Phrase>): Trigger = when (this) {
    is Trigger.Text -> Trigger.Text(list)
    is Trigger.Speech -> Trigger.Speech(list.map { it.pattern })
    is Trigger.AudioOut -> Trigger.AudioOut(list.map { it.pattern })
    else -> this
}
