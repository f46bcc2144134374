/*
 * Holds a set of small Compose UI bodies and one level-sheet callback for the rules area, all
 * behind a single three-argument function object whose integer id picks which body runs. Each
 * instance carries two captured values, and each branch casts them to the types it expects. The
 * composable branches treat the call arguments as (optional layout scope or item, Composer,
 * changed flags) and run their content through a shared helper in the caller's composition. Branch
 * 13 runs no UI and reads the arguments as (name, escalation, auto-reset seconds). A wrong id or
 * capture type fails with a ClassCastException when the instance is invoked, not when it is built.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.BootstrapLambda5
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Escalation
import com.ixlaren.drop.core.model.Gate
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.data.ResetInstallation
import com.ixlaren.drop.effects.AnswerCard
import com.ixlaren.drop.effects.CardLabel
import com.ixlaren.drop.effects.EffectRenderersLambda37
import com.ixlaren.drop.effects.UnlockInput
import com.ixlaren.drop.effects.fontFamilyFor
import com.ixlaren.drop.effects.toColorOr
import com.ixlaren.drop.effects.usesClock
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.PublicProfile
import com.ixlaren.drop.online.ApiKeysRepository
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.DropAppLambda6
import com.ixlaren.drop.ui.components.AddRow
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.Cover
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.KitLambda0
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.Opt
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.rememberRemoteImage
import com.ixlaren.drop.ui.effects.FilterKnobsLambda2
import com.ixlaren.drop.ui.effects.LibraryEffectIcon
import com.ixlaren.drop.ui.home.HomeScreenLambda5
import com.ixlaren.drop.ui.market.MarketBitsLambda2
import com.ixlaren.drop.ui.market.MarketHomeLambda1
import com.ixlaren.drop.ui.market.MarketPublishLambda6
import com.ixlaren.drop.ui.market.MarketSubmission
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.ShareForm
import com.ixlaren.drop.ui.market.SignInHint
import com.ixlaren.drop.ui.market.FieldLabel
import com.ixlaren.drop.ui.market.tierTone
import com.ixlaren.drop.ui.onboarding.ModelDownload
import com.ixlaren.drop.ui.rules.editor.ARCH_COPY
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.CenteredKey
import com.ixlaren.drop.ui.rules.editor.GATES
import com.ixlaren.drop.ui.rules.editor.LogicStepFieldsLambda15
import com.ixlaren.drop.ui.rules.setups.AffirmValues
import com.ixlaren.drop.ui.rules.setups.PickChips
import com.ixlaren.drop.ui.rules.setups.RS_SET_NAMES
import com.ixlaren.drop.ui.rules.setups.SetupFormsLambda3
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import com.ixlaren.drop.ui.settings.integrations.formatDay
import com.ixlaren.drop.ui.theme.BackdropLambda1
import com.ixlaren.drop.ui.theme.ThemeLambda3

import java.util.Calendar
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * Several small composable lambdas and one level-sheet callback in one class; [classId] picks the body.
 * Composable bodies are called with (scope, composer, changed), the callback with (name, escalation, autoResetSec).
 */
@OptIn(ExperimentalLayoutApi::class)
class RulesHomeLambda(
    val firstCapture: Any?,
    val secondCapture: Any?,
    val classId: Int,
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Builds the API-key list body: the view model goes into the first capture and the key state
     * into the second, and id 23 matches no numbered case, so the else branch runs, which reads
     * the captures in that same swapped order.
     */
    constructor(state: MutableState<ApiKeysRepository.State>, model: IntegrationsViewModel) : this(model, state, 23)

    /** Runs [content] in the composition handed over as [composer]. */
    @Suppress("UNCHECKED_CAST")
    private fun runContent(composer: Any?, changed: Any?, content: @Composable () -> Unit) {
        // Compose calls a composable () -> Unit as a function of (Composer, Int), so the lambda is
        // cast to that shape and called with the caller's composer; only the lowest bit of the
        // changed flags is passed on. A non-Composer or non-Int argument throws ClassCastException
        // here.
        val block: Any = content
        (block as (Composer, Int) -> Unit)(composer as Composer, (changed as Int) and 1)
    }

    /**
     * The meaning of the arguments depends on classId: composable branches take the layout scope
     * (or list item) first, the composer second and the changed flags third, while branch 13 takes
     * all three as plain data.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        first: Any?,
        second: Any?,
        third: Any?,
    ) {
            // Numbered ids 0 to 22 each have their own branch; any other id falls into the else
            // branch, which expects an IntegrationsViewModel and a State of
            // ApiKeysRepository.State.
            when (classId) {
                // The settings State is read inside the content, not outside it, so the read
                // happens during composition and the banners recompose when the settings change.
                0 -> {
                    val actions = firstCapture as DropAppActions
                    val settingsState = secondCapture as State<*>
                    runContent(second, third) {
                        val settings = settingsState.value as SettingsRepository.Settings
                        RulesBanners(actions, settings.setupResumeAt, settings.autoUpdates)
                    }
                }
                // Passes the box's pixel constraints straight through, so the card's size follows
                // its parent's maximum width and height.
                1 -> {
                    val effect = firstCapture as EffectSpec.AnswerCover
                    val input = secondCapture as UnlockInput
                    val box = first as BoxWithConstraintsScope
                    runContent(second, third) {
                        AnswerCard(
                            effect,
                            input,
                            box.constraints.maxWidth,
                            box.constraints.maxHeight
                        )
                    }
                }
                // Sizes the bouncing word from the box: font px is clamped between 8 and half the
                // box height (never below 8). With h=100 and size 80 the font is 50 px.
                2 -> {
                    val effect = firstCapture as EffectSpec.DvdVideo
                    val key = secondCapture as State<*>
                    val box = first as BoxWithConstraintsScope
                    runContent(second, third) {
                        val w = box.constraints.maxWidth.toFloat()
                        val h = box.constraints.maxHeight.toFloat()
                        val fontPx = effect.size.coerceIn(8f, max(h * 0.5f, 8f))
                        // Box width is estimated at 0.62 font px per character, with at least one
                        // character counted, and capped at the box width: "DVD" at 50 px gives 93
                        // px.
                        val boxW =
                            (fontPx * 0.62f * effect.word.length.coerceAtLeast(1)).coerceAtMost(w)
                        // Box height is 1.25 times the font size (62.5 px at 50 px), and speed is
                        // clamped to 0..8 before it is used.
                        val boxH = fontPx * 1.25f
                        val speed = effect.speed.coerceIn(0f, 8f)
                        val clocked = effect.usesClock()
                        // The offset provider is rebuilt only when the clock flag, the state, the
                        // speed or any of the sizes changes, so it survives recompositions where
                        // these stay equal.
                        val offset = remember(clocked, key, speed, w, boxW, h, boxH) {
                            EffectRenderersLambda37(clocked, key, speed, w, boxW, h, boxH)
                        }
                        // softWrap off and a single line keep the word on one line, which matches
                        // the one-line width estimate above.
                        BasicText(
                            effect.word,
                            Modifier.offset(offset),
                            TextStyle(
                                color = toColorOr(Color.White, effect.colour),
                                fontSize = with(LocalDensity.current) { fontPx.toSp() },
                                fontWeight = FontWeight.Black,
                                fontFamily = fontFamilyFor(effect.font)
                            ),
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
                // Fits the countdown label and digits to the box, each limited by a share of the
                // height and by 90% of the width at 0.62 px per character per px of font.
                3 -> {
                    val effect = firstCapture as EffectSpec.Countdown
                    val label = secondCapture as String
                    val box = first as BoxWithConstraintsScope
                    runContent(second, third) {
                        val h = box.constraints.maxHeight.toFloat()
                        val w = box.constraints.maxWidth.toFloat()
                        val color = toColorOr(Color.White, effect.textColour)
                        val maxW = w * 0.9f
                        // Example: h=1000, w=400, label "Time left" (9 chars): 360/(9*0.62)≈64.5
                        // is below 90 (9% of height), so the label is about 64.5 px.
                        val labelPx = min(
                            h * 0.09f,
                            maxW / (effect.label.length.coerceAtLeast(1) * 0.62f)
                        )
                        // The same rule with 28% of the height: digits "12:34" give 360/3.1≈116
                        // against 280, so about 116 px.
                        val digitsPx = min(
                            h * 0.28f,
                            maxW / (label.length.coerceAtLeast(1) * 0.62f)
                        )
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            // The label and its spacer are left out when the label is blank or
                            // would fall below 6 px; the spacer is half the label size converted
                            // from px to dp.
                            if (labelPx >= 6f && effect.label.isNotBlank()) {
                                CardLabel(effect.label, color, labelPx, true)
                                Spacer(Modifier.height(with(LocalDensity.current) {
                                    (labelPx * 0.5f).toDp()
                                }))
                            }
                            // The digits are left out entirely when they would be smaller than 8
                            // px.
                            if (digitsPx >= 8f) CardLabel(label, color, digitsPx, true)
                        }
                    }
                }
                // Draws one menu row per item in list order; every row gets the same close
                // callback.
                4 -> {
                    val items = firstCapture as List<MenuItem>
                    val close = secondCapture as () -> Unit
                    runContent(second, third) {
                        for (item in items) {
                            MenuRow(item, close)
                        }
                    }
                }
                // The click handler is remembered against both captures, so a new handler is built
                // only when either one changes.
                5 -> {
                    val onChanged = firstCapture as () -> Unit
                    val action = secondCapture as Function1<*, *>
                    runContent(second, third) {
                        val onClick = remember(onChanged, action) { BootstrapLambda5(onChanged, action, 19) }
                        FrostButton("Reset", onClick, variant = ButtonVariant.Ghost)
                    }
                }
                // The tier tag shows only when the listing has a tier, and its tone comes from
                // that tier.
                6 -> {
                    val listing = firstCapture as MarketListing
                    val onSearch = secondCapture as Function1<*, *>
                    runContent(second, third) {
                        listing.complexityTier?.let { Tag(it, tone = tierTone(it)) }
                        if (listing.creatorSync) Tag(
                            "Creator Sync",
                            tone = Tone.Acc
                        )
                        // Each tag chip gets its own remembered click handler keyed on the search
                        // callback and the tag text.
                        for (tag in listing.tags) {
                            val onClick = remember(onSearch, tag) { KitLambda0(2, tag, onSearch) }
                            Chip(tag, onClick = onClick)
                        }
                    }
                }
                // The Cancel button is disabled while the submission is busy.
                7 -> {
                    val clearStored = firstCapture as () -> Unit
                    val submission = secondCapture as MarketSubmission
                    runContent(second, third) {
                        FrostButton(
                            text = "Cancel", onClick = clearStored,
                            variant = ButtonVariant.Ghost, enabled = !submission.busy
                        )
                    }
                }
                8 -> {
                    val nav = firstCapture as MarketViewModel
                    val onSignedIn = secondCapture as () -> Unit
                    runContent(second, third) {
                        SignInHint(nav, onSignedIn)
                    }
                }
                // Two equal-weight columns share the row: version on the left and publish mode on
                // the right.
                9 -> {
                    val submission = firstCapture as ShareForm
                    val accountKey = secondCapture as MutableState<Boolean>
                    val row = first as RowScope
                    runContent(second, third) {
                        with(row) {
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                FieldLabel("version")
                                // Both inputs are disabled while the captured boolean state is
                                // true.
                                val onVersion = remember(submission) { MarketPublishLambda6(submission, 6) }
                                FrostInput(submission.version,
                                    onVersion,
                                    Modifier.fillMaxWidth(),
                                    enabled = !accountKey.value
                                )
                            }
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                FieldLabel("publish as")
                                // The dropdown shows "Update" when asUpdate is set and "New share"
                                // otherwise; its options are listed in that same order.
                                val onPick = remember(submission) { MarketPublishLambda6(submission, 7) }
                                DropSelect(
                                    label = null,
                                    value = if (submission.asUpdate) "Update" else "New share",
                                    options = listOf("New share", "Update"),
                                    onPick,
                                    enabled = !accountKey.value
                                )
                            }
                        }
                    }
                }
                // A null profile gives a null banner url, so the cover is built without a banner
                // image.
                10 -> {
                    val accountOwner = firstCapture as PublicProfile?
                    val displayName = secondCapture as MutableState<MarketViewModel.UserUi>
                    runContent(second, third) {
                        // The remote image state starts out empty; art is supplied only once an
                        // image is present, and the cover redraws when it arrives.
                        val banner = rememberRemoteImage(accountOwner?.bannerUrl)
                        val image = banner.value
                        Cover(
                            eyebrow = displayName.value.name.uppercase(Locale.US),
                            title = displayName.value.name,
                            modifier = Modifier.fillMaxWidth(),
                            size = CoverSize.Banner,
                            url = accountOwner?.bannerUrl,
                            art = image?.let { MarketBitsLambda2(it, 1) }
                        )
                    }
                }
                // One row describes the downloadable model, with its size in MB as the tag and the
                // trailing content built from the captured ModelState.
                11 -> {
                    val model = firstCapture as ModelDownload
                    val ucInstalled = secondCapture as ModelState
                    runContent(second, third) {
                        FrostRow(
                            model.label,
                            desc = "NSFW detector \u00b7 AGPL-3.0 \u00b7 " + model.source,
                            iconVector = FrostIcons.download, tag = "${model.sizeMb} MB",
                            trailing = DropAppLambda6(11, ucInstalled),
                            first = true
                        )
                    }
                }
                // Maps an acronym to its display entry: its index in vals selects the same index
                // in list.
                12 -> {
                    val list = firstCapture as List<String>
                    val vals = secondCapture as List<String>
                    val acronym = first as String
                    runContent(second, third) {
                        // Example: vals ["a","b"], list ["Alpha","Beta"], "b" gives "Beta"; an
                        // acronym missing from vals gives index -1, getOrNull returns null, and
                        // the acronym itself is shown.
                        LibraryEffectIcon(
                            list.getOrNull(vals.indexOf(acronym)) ?: acronym,
                            Modifier.size(16.dp)
                        )
                    }
                }
                // Callback branch with no composition: it is called with (name, escalation,
                // autoResetSec), and escalation and autoResetSec may be null.
                13 -> {
                    val t = firstCapture as LevelSheetTarget
                    val vm = secondCapture as RulesViewModel
                    val name = first as String
                    val escalation = second as Escalation?
                    val autoResetSec = third as Long?
                    val lvl = t.level
                    // With no level on the sheet target, the mutation is built from the name,
                    // escalation and reset values alone; otherwise the same values are built with
                    // a different flag and wrapped together with the level's id.
                    if (lvl == null) {
                        vm.mutate(
                            FilterKnobsLambda2(25),
                            RulesViewModelLambda12(name, escalation, autoResetSec, 1)
                        )
                    } else {
                        vm.mutate(
                            FilterKnobsLambda2(25),
                            BackdropLambda1(lvl.id, RulesViewModelLambda12(name, escalation, autoResetSec, 0), 18)
                        )
                    }
                }
                // The add handler is remembered per actions and level pair, so each level's row
                // keeps its own handler.
                14 -> {
                    val actions = firstCapture as DropAppActions
                    val level = secondCapture as Level
                    runContent(second, third) {
                        val onAdd = remember(actions, level) { RulesTabLambda0(actions, level, 9) }
                        AddRow("Add rule", onAdd)
                    }
                }
                // The timer must be a Lifetime.MantraSpoken; the cast throws for any other
                // Lifetime subtype.
                15 -> {
                    val timer = firstCapture as Lifetime
                    val say = secondCapture as Function1<*, *>
                    runContent(second, third) {
                        val pattern = (timer as Lifetime.MantraSpoken).phrase.pattern
                        // The handler is rebuilt when the setter or the timer changes, so edits
                        // apply to the current timer.
                        val onPattern = remember(say, timer) { DoStepEditorLambda28(say, timer, 2) }
                        FrostInput(pattern,
                            onPattern,
                            Modifier.fillMaxWidth(),
                            placeholder = "say this to end it"
                        )
                    }
                }
                // Lays out "name = text" inside the flow row, with fixed widths of 110 dp and 140
                // dp.
                16 -> {
                    val step = firstCapture as DoStep.SetVar
                    val update = secondCapture as Function1<*, *>
                    val flow = first as FlowRowScope
                    runContent(second, third) {
                        with(flow) {
                            val onName = remember(update, step) { LogicStepFieldsLambda15(update, step, 6) }
                            FrostInput(
                                step.name,
                                onName,
                                Modifier.width(110.dp),
                                placeholder = "word"
                            )
                            CenteredKey("=")
                            val onText = remember(update, step) { LogicStepFieldsLambda15(update, step, 7) }
                            // A null text is shown as an empty field.
                            FrostInput(
                                step.text ?: "",
                                onText,
                                Modifier.width(140.dp),
                                placeholder = "obey"
                            )
                        }
                    }
                }
                // The selected segment is the gate's index in GATES, so the three labels must be
                // in the same order as GATES.
                17 -> {
                    val step = firstCapture as DoStep.If
                    val update = secondCapture as Function1<*, *>
                    val flow = first as FlowRowScope
                    runContent(second, third) {
                        with(flow) {
                            val onGate = remember(update, step) { BackdropLambda1(update, step, 23) }
                            Seg(
                                listOf("all", "any", "one"),
                                GATES.indexOf(step.gate),
                                onGate,
                                compact = true
                            )
                            // The caption reads "exactly one of these" only for Gate.One.
                            CenteredKey(if (step.gate == Gate.One) "exactly one of these" else "of these")
                        }
                    }
                }
                // One option card per Arch, each of equal weight and full row height; a card is
                // selected when its Arch equals the state's value.
                18 -> {
                    val onValue = firstCapture as List<Arch>
                    val onDismiss = secondCapture as MutableState<Arch>
                    val row = first as RowScope
                    runContent(second, third) {
                        with(row) {
                            for (a in onValue) {
                                // getValue throws if an Arch has no entry in ARCH_COPY, so every
                                // Arch in the list needs one.
                                val c = ARCH_COPY.getValue(a)
                                val onClick = remember(a.ordinal) { RulesTabLambda0(a, onDismiss, 13) }
                                Opt(
                                    title = c.name,
                                    onClick = onClick,
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    desc = c.sub,
                                    iconVector = c.glyph,
                                    selected = a == onDismiss.value
                                )
                            }
                            // With a single option, an equal-weight spacer keeps that card at half
                            // the row width instead of letting it stretch across the row.
                            if (onValue.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                19 -> {
                    val values = firstCapture as AffirmValues
                    val upd = secondCapture as Function1<*, *>
                    runContent(second, third) {
                        // The chips show the current set from the values and pick from
                        // RS_SET_NAMES; the handler is remembered per setter and values pair.
                        val onPick = remember(upd, values) { SetupFormsLambda3(upd, values, 2) }
                        PickChips(RS_SET_NAMES, values.set, onPick)
                    }
                }
                // The "effects root" row always comes first and takes the first-row styling; one
                // library row per word follows in list order.
                20 -> {
                    val go = firstCapture as Function1<*, *>
                    val words = secondCapture as ArrayList<String>
                    runContent(second, third) {
                        val onRoot = remember(go) { MarketHomeLambda1(9, go) }
                        FrostRow(
                            "effects root",
                            onClick = onRoot,
                            first = true
                        )
                        for (w in words) {
                            // Each word's handler is keyed on both the navigation callback and the
                            // word, so rows do not share handlers.
                            val onWord = remember(go, w) { KitLambda0(7, w, go) }
                            FrostRow(
                                w,
                                iconVector = FrostIcons.library,
                                onClick = onWord
                            )
                        }
                    }
                }
                // The gate's ordinal picks the message: ordinal 0 gives no block message, 1 and 2
                // give fixed explanations, and any other ordinal throws.
                21 -> {
                    val gate = firstCapture as ResetInstallation.Gate
                    val onReset = secondCapture as MutableState<*>
                    runContent(second, third) {
                        val blocked = when (gate.ordinal) {
                            0 -> null
                            1 -> "Turn Sub Control off first."
                            2 -> "A reset would be a way out, so it can't be done while locked."
                            else -> throw NoWhenBranchMatchedException()
                        }
                        // A block message replaces the usual description; the row is marked
                        // dangerous only when the gate is Ready.
                        FrostRow(
                            "Reset your Sub Control installation",
                            desc = blocked ?: "permanent. your account and downloaded models are kept",
                            trailing = ThemeLambda3(gate, onReset, 14),
                            first = true,
                            dangerous = gate == ResetInstallation.Gate.Ready
                        )
                    }
                }
                // The email is read inside composition, so the row updates when it changes; an
                // empty email gives a null description.
                22 -> {
                    val scope = firstCapture as DropAppActions
                    val email = secondCapture as State<*>
                    runContent(second, third) {
                        val value = email.value as String
                        val onClick = remember(scope) { HomeScreenLambda5(scope, 6) }
                        FrostRow(
                            "Profile",
                            desc = value.ifEmpty { null },
                            iconVector = FrostIcons.cards,
                            back = true,
                            chevron = true,
                            onClick = onClick,
                            first = true
                        )
                    }
                }
                else -> {
                    // The key state is the second capture and the view model the first, which
                    // matches the secondary constructor.
                    val keys = secondCapture as State<*>
                    val model = firstCapture as IntegrationsViewModel
                    runContent(second, third) {
                        (keys.value as ApiKeysRepository.State).active.forEachIndexed { i, k ->
                            val created = formatDay(k.createdAt)
                            // lastUsedAt is in seconds and is turned into milliseconds (90 becomes
                            // 90000); a null or non-positive value reads "never used".
                            val lastUsedAt = k.lastUsedAt
                            val lastUsed = if (lastUsedAt != null && lastUsedAt > 0L) {
                                val then = Calendar.getInstance()
                                then.timeInMillis = lastUsedAt * 1000
                                val now = Calendar.getInstance()
                                // "Today" means the same calendar year and day of year in the
                                // device's default calendar; any other day is shown through
                                // formatDay on the raw seconds value.
                                if (then[Calendar.YEAR] == now[Calendar.YEAR] &&
                                    then[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR]
                                ) "last used today" else "last used " + formatDay(lastUsedAt)
                            } else {
                                "never used"
                            }
                            // Only the first key row gets the first-row flag; each row's trailing
                            // content is built from the view model and that key.
                            FrostRow(
                                k.label,
                                desc = "created $created \u00b7 $lastUsed",
                                trailing = ThemeLambda3(model, k, 19),
                                first = i == 0
                            )
                        }
                    }
                }
            }
    }
}
