/*
 * Holds the rule editor's catalogue of DO verbs, with a tag, label, glyph and category for each,
 * plus the helpers that move between tags and DoStep values. A tag picked from VERBS goes to
 * defaultStep, which builds a starter step, while spec() goes the other way, from a step back to
 * its catalogue entry through the tag index. Each tag in VERBS has a branch in defaultStep, so a
 * new verb needs an entry in both places. Verbs such as wait, apply_effect, flash_screen,
 * apply_effect_set, set_var and timeout get no start argument in defaultStep, so they keep their
 * constructor's default. withStart handles every step kind, including Text and Video, which have
 * no catalogue entry.
 */
package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.ButtplugEndAction
import com.ixlaren.drop.core.model.ButtplugOutput
import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Gate
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.ShockKind
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.core.model.Test
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger

/** Every `DO` verb the editor offers: tag, display label, glyph and category. */
internal val VERBS: List<VerbSpec> = listOf(
    VerbSpec("apply_effect", "Apply effect", "▓", VerbCategory.Visual),
    VerbSpec("flash_screen", "Flash the screen", "◉", VerbCategory.Visual),
    VerbSpec("play_audio", "Play audio", "♪", VerbCategory.Visual),
    VerbSpec("stop_audio", "Stop audio", "♪", VerbCategory.Visual),
    VerbSpec("play_video", "Play video", "▶", VerbCategory.Visual, true, true),
    VerbSpec("stop_video", "Stop video", "◼", VerbCategory.Visual, true, true),
    VerbSpec("apply_effect_set", "Run sequence", "⧉", VerbCategory.Sequence),
    VerbSpec("wait", "Wait", "⋯", VerbCategory.Sequence),
    VerbSpec("wait_blink", "Wait for blink", "◉", VerbCategory.Sequence),
    VerbSpec("wait_pose", "Wait for pose", "☺", VerbCategory.Sequence, true, true),
    VerbSpec("increase_level", "Change level", "↑", VerbCategory.Sequence),
    VerbSpec("timeout", "Cooldown", "⊘", VerbCategory.Sequence),
    VerbSpec("adjust_system_volume", "System volume", "♫", VerbCategory.Sequence, false, true),
    VerbSpec("open_shock", "OpenShock", "⌁", VerbCategory.Device),
    VerbSpec("buttplug", "Buttplug", "⌁", VerbCategory.Device),
    VerbSpec("chaster_add_time", "Chaster time", "⧗", VerbCategory.Device),
    VerbSpec("discord_shame", "Shame wall", "#", VerbCategory.Device),
    VerbSpec("send_notification", "Send a notification", "◔", VerbCategory.Device),
    VerbSpec("if", "If", "◇", VerbCategory.Logic),
    VerbSpec("else", "Else", "◆", VerbCategory.Logic),
    VerbSpec("end", "End", "▪", VerbCategory.Logic),
    VerbSpec("marker", "Marker", "⚑", VerbCategory.Logic),
    VerbSpec("goto", "Go to", "↩", VerbCategory.Logic),
    VerbSpec("set_var", "Set variable", "=", VerbCategory.Logic),
)

/**
 * Index of VERBS by tag, used by spec(). associateBy keeps the last entry when two entries share a
 * key, so a repeated tag would hide the earlier spec. The 24 tags listed here are all distinct, so
 * every entry is reachable. The map keeps the list's order.
 */
internal val VERBS_BY_TAG: Map<String, VerbSpec> = VERBS.associateBy { it.tag }

/** Tags of the verbs whose editor is paged. */
internal val PAGED_VERBS: Set<String> = setOf("buttplug", "open_shock")

/**
 * Looks up this step's catalogue entry by its verbTag(). getValue throws NoSuchElementException
 * instead of returning null, so a step whose tag is not among the 24 in VERBS fails here. For
 * example, a tag of "wait" resolves to the Sequence spec labelled "Wait" with glyph "⋯". A tag of
 * "open_shock" resolves to the Device spec, which is also listed in PAGED_VERBS. Callers that must
 * not throw should check VERBS_BY_TAG first.
 */
internal fun DoStep.spec(): VerbSpec = VERBS_BY_TAG.getValue(verbTag())

/**
 * A minimal fresh [DoStep] for [tag]. Effect and sequence verbs start with the first entry of
 * [effectNames] / [setNames] (or an empty name); an unknown tag is an error.
 */
internal fun defaultStep(
    tag: String,
    effectNames: List<String>,
    setNames: List<String>,
): DoStep =
    when (tag) {
        "if" -> DoStep.If(
            gate = Gate.All,
            of = listOf(Test.Seen(what = Trigger.Text(listOf(Phrase.fuzzy("sleep"))), not = false, times = 1, withinMs = 60_000L)),
            start = StartMode.WithPrevious,
        )
        "else" -> DoStep.Else(start = StartMode.WithPrevious)
        "end" -> DoStep.End(start = StartMode.WithPrevious)
        "marker" -> DoStep.Marker(name = "top", start = StartMode.WithPrevious)
        "goto" -> DoStep.Goto(marker = "", set = null, start = StartMode.WithPrevious)
        "wait" -> DoStep.Wait(durationMs = 2000L)
        "wait_blink" -> DoStep.WaitBlink(timeoutMs = null, start = StartMode.WithPrevious)
        "wait_pose" -> DoStep.WaitPose(
            pose = "smile",
            holdMs = 2_000L,
            timeoutMs = 30_000L,
            start = StartMode.WithPrevious,
        )
        "increase_level" -> DoStep.IncreaseLevel(by = 1, to = null, start = StartMode.WithPrevious)
        "apply_effect" -> DoStep.ApplyEffect(
            effect = effectNames.firstOrNull().orEmpty(),
            scope = Scope.Region,
        )
        "flash_screen" -> DoStep.FlashScreen(durationMs = 400L, word = "SLEEP")
        "play_audio" -> DoStep.PlayAudio(asset = "", looped = false, volume = 1f, start = StartMode.WithPrevious)
        "stop_audio" -> DoStep.StopAudio(asset = "", start = StartMode.WithPrevious)
        "adjust_system_volume" -> DoStep.AdjustSystemVolume(byPercent = 20f, start = StartMode.WithPrevious)
        "play_video" -> DoStep.PlayVideo(pattern = "", durationMs = null, start = StartMode.WithPrevious)
        "stop_video" -> DoStep.StopVideo(start = StartMode.WithPrevious)
        "apply_effect_set" -> DoStep.ApplyEffectSet(
            set = setNames.firstOrNull().orEmpty(),
        )
        "set_var" -> DoStep.SetVar(name = "count")
        "open_shock" -> DoStep.OpenShock(
            kind = ShockKind.Shock,
            intensity = 20,
            durationMs = 1000L,
            start = StartMode.WithPrevious,
        )
        "chaster_add_time" -> DoStep.ChasterAddTime(seconds = 300, start = StartMode.WithPrevious)
        "buttplug" -> DoStep.Buttplug(
            output = ButtplugOutput.Vibrate,
            value = ButtplugValue.Set(50f),
            force = false,
            device = null,
            start = StartMode.WithPrevious,
        )
        "discord_shame" -> DoStep.DiscordShame(
            start = StartMode.WithPrevious,
        )
        "send_notification" -> DoStep.SendNotification(
            text = "",
            to = emptyList(),
            start = StartMode.WithPrevious,
        )
        "timeout" -> DoStep.Timeout(scope = TimeoutScopeKind.ThisRule, durationMs = 30_000L)
        else -> error("unknown DO verb `$tag`")
    }

/** The same step with its [StartMode] replaced by [mode]. */
internal fun DoStep.withStart(mode: StartMode): DoStep =
    when (this) {
        is DoStep.ApplyEffect -> copy(start = mode)
        is DoStep.FlashScreen -> copy(start = mode)
        is DoStep.PlayAudio -> copy(start = mode)
        is DoStep.StopAudio -> copy(start = mode)
        is DoStep.PlayVideo -> copy(start = mode)
        is DoStep.StopVideo -> DoStep.StopVideo(start = mode)
        is DoStep.Text -> copy(start = mode)
        is DoStep.Video -> copy(start = mode)
        is DoStep.IncreaseLevel -> copy(start = mode)
        is DoStep.Timeout -> copy(start = mode)
        is DoStep.ApplyEffectSet -> copy(start = mode)
        is DoStep.Wait -> copy(start = mode)
        is DoStep.WaitBlink -> copy(start = mode)
        is DoStep.WaitPose -> copy(start = mode)
        is DoStep.AdjustSystemVolume -> copy(start = mode)
        is DoStep.OpenShock -> copy(start = mode)
        is DoStep.ChasterAddTime -> copy(start = mode)
        is DoStep.DiscordShame -> copy(start = mode)
        is DoStep.SendNotification -> copy(start = mode)
        is DoStep.Buttplug -> copy(start = mode)
        is DoStep.Marker -> copy(start = mode)
        is DoStep.Goto -> copy(start = mode)
        is DoStep.If -> copy(start = mode)
        is DoStep.Else -> DoStep.Else(start = mode)
        is DoStep.End -> DoStep.End(start = mode)
        is DoStep.SetVar -> copy(start = mode)
    }
