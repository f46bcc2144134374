/*
 * Implements many small two-argument callbacks in one class, with classId choosing which body runs
 * on each invoke. Callers pass the arguments untyped, and every branch casts them to what it
 * expects, so a wrong argument type throws ClassCastException. Branches 0 and 28 take a SaverScope
 * and either turn an Overlay into a list of strings or return a list's elements. Branches 1 to 6
 * return a Settings copy with one field replaced, and branches 8 and 9 compute a text or a number.
 * The remaining branches take a ComposerImpl and either emit Compose content or skip it, returning
 * Unit.
 */
package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.StatusTone
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.FrostCheckbox
import com.ixlaren.drop.ui.components.SheetHandle
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.control.ChevronIcon
import com.ixlaren.drop.ui.control.PauseButton
import com.ixlaren.drop.ui.effects.FilterKnobsLambda2
import com.ixlaren.drop.ui.home.NeedsIcon
import com.ixlaren.drop.ui.onboarding.Lead
import com.ixlaren.drop.ui.theme.DropColors

class DropAppLambda0(val classId: Int) : (Any?, Any?) -> Any? {

    /**
     * The first argument is dropped and only classId is kept, so both constructors give the same
     * behaviour.
     */
    constructor(ignored: Int, classId: Int) : this(classId)

    override fun invoke(first: Any?, second: Any?): Any? {
        // classId is fixed at construction, so one instance always runs the same branch; any value
        // not listed below falls through to the last branch.
        when (classId) {
            0 -> {
                // The SaverScope is only type-checked; nothing in this branch reads it.
                first as SaverScope
                val overlay = second as Overlay?
                val list: List<String?> = when {
                    overlay == null -> emptyList()
                    overlay is Overlay.RuleEdit -> listOf("rule", overlay.levelId, overlay.ruleId)
                    overlay is Overlay.SequenceEdit -> listOf("seq", overlay.name)
                    overlay is Overlay.EffectEdit -> listOf("effect", overlay.name, overlay.newType)
                    // Profiles and Support are compared with == against a single value, while the
                    // other overlays are matched by type and contribute their fields.
                    overlay == Overlay.Profiles -> listOf("profiles")
                    overlay is Overlay.Account -> listOf("account", overlay.tab)
                    overlay == Overlay.Support -> listOf("support")
                    // startAt is converted with toString, so its value is stored as text whatever
                    // its type.
                    overlay is Overlay.Setup -> listOf("setup", overlay.startAt.toString())
                    else -> throw kotlin.NoWhenBranchMatchedException()
                }
                // The list holds nullable strings, so a null field such as the null Account tab
                // set elsewhere is kept as a null entry.
                return list
            }
            1 -> {
                // Branches 1 to 6 share one shape: the first argument is the current Settings and
                // the second the new value, and each returns a data-class copy with just that
                // field changed, leaving the original untouched.
                val settings = first as SettingsRepository.Settings
                val booleanValue = second as Boolean
                return settings.copy(chasterBasePunishes = booleanValue)
            }
            2 -> {
                val settings = first as SettingsRepository.Settings
                val longValue = second as Long
                return settings.copy(chasterLockId = longValue)
            }
            3 -> {
                val settings = first as SettingsRepository.Settings
                val s = second as String
                return settings.copy(name = s)
            }
            4 -> {
                val settings = first as SettingsRepository.Settings
                val s = second as String
                return settings.copy(handle = s)
            }
            5 -> {
                val settings = first as SettingsRepository.Settings
                val booleanValue = second as Boolean
                return settings.copy(notifyOnStart = booleanValue)
            }
            6 -> {
                val settings = first as SettingsRepository.Settings
                val booleanValue = second as Boolean
                return settings.copy(chasterHasTrackerSupport = booleanValue)
            }
            7 -> {
                val impl0 = first as ComposerImpl
                val changed = second as Int
                // The low bits of changed decide whether the content must run; this branch emits
                // nothing either way and only skips the group when running is not needed.
                if (!impl0.shouldExecute(changed and 3 != 2, changed and 1)) {
                    impl0.skipToGroupEnd()
                }
                return Unit
            }
            8 -> {
                val sessionId = first as Long
                var raw = second as String
                // With no runtime the template is returned exactly as given, without any rendering
                // attempt.
                val rt = EngineGateway.runtime
                if (rt != null) {
                    val bridge = rt.live
                    // only templates with placeholders are rendered by the live engine; failures keep the template
                    val rendered = if (raw.contains('{') && bridge != null) {
                        runCatching { bridge.engine.renderStartedText(sessionId, raw) }.getOrDefault(raw)
                    } else raw
                    // A null render result also falls back to the original template, so the
                    // returned value is never null.
                    raw = rendered ?: raw
                }
                return raw
            }
            9 -> {
                val ms = first as Long
                val remaining = second as Int
                // Integer division spreads ms over remaining, e.g. 10000 ms with 3 remaining gives
                // 3333; a zero count returns 0 instead of throwing ArithmeticException.
                return if (remaining == 0) 0L else ms / remaining
            }
            10 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                // Branches 10 to 27 and the last branch mostly follow this pattern: when the low
                // bits of changed show the content must run it is emitted, otherwise
                // skipToGroupEnd keeps what the previous composition produced.
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    SheetHandle(0, impl)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            11 -> {
                val impl = first as ComposerImpl
                second as Int
                // Unlike branch 10 there is no skip check here; the incoming Int is ignored and
                // SheetHandle is called with flags from updateChangedFlags(1).
                SheetHandle(updateChangedFlags(1), impl)
                return Unit
            }
            12 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // A supporter tag shown in the warning tone.
                    Tag("supporter", null, Tone.Warn, impl, 390, 2)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            13 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    ChevronIcon(0, impl)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            14 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    PauseButton(6, 0, impl, false)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            15 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // Branch 15 emits the same PauseButton call as branch 14.
                    PauseButton(6, 0, impl, false)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            16 -> {
                val impl = first as ComposerImpl
                second as Int
                // Same direct call without a skip check as branch 11, here for ChevronIcon.
                ChevronIcon(updateChangedFlags(1), impl)
                return Unit
            }
            17 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // A 14 dp lock icon in the warning colour, with Locked as its content
                    // description for accessibility services.
                    Icon(
                        FrostIcons.lock, "Locked", Modifier.size(14.dp), DropColors.Warn, impl, 3510, 0
                    )
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            18 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // Branches 18 to 20 differ only in label and tone: connecting and reconnecting
                    // use the Off tone, online uses Ok.
                    StatusDot("connecting", null, StatusTone.Off, false, impl, 390, 10)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            19 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    StatusDot("reconnecting", null, StatusTone.Off, false, impl, 390, 10)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            20 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    StatusDot("online", null, StatusTone.Ok, false, impl, 390, 10)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            21 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // Back arrow with no modifier, drawn in white.
                    Icon(
                        Icons.Filled.ArrowBack, "Back", null, DropColors.White, impl, 3120, 4
                    )
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            22 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // Branches 22 and 24 show the same sparkle icon; 23 and 25 use the download
                    // and lock icons.
                    NeedsIcon(FrostIcons.sparkle, impl, 6)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            23 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    NeedsIcon(FrostIcons.download, impl, 6)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            24 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    NeedsIcon(FrostIcons.sparkle, impl, 6)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            25 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    NeedsIcon(FrostIcons.lock, impl, 6)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            26 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Tag("installed", null, null, impl, 6, 6)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            27 -> {
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // rememberedValue returns Composer.Empty on the first composition, so the
                    // callback is created once and stored, and later recompositions hand the same
                    // instance to FrostCheckbox.
                    var onCheckedChange = impl.rememberedValue()
                    if (onCheckedChange == Composer.Empty) {
                        onCheckedChange = FilterKnobsLambda2(25)
                        impl.updateRememberedValue(onCheckedChange)
                    }
                    // Checked and disabled, so this checkbox only displays a fixed ticked state.
                    FrostCheckbox(checked = true, onCheckedChange = onCheckedChange as (Boolean) -> Unit, modifier = null, enabled = false, impl, 3126, 4)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
            28 -> {
                first as SaverScope
                val list = second as List<*>
                // Returns the list's elements as a List; the SaverScope is not used.
                return list.toList()
            }
            else -> {
                // Reached for classId 29 and for every other value not matched above.
                val impl = first as ComposerImpl
                val changed = second as Int
                if (impl.shouldExecute(changed and 3 != 2, changed and 1)) {
                    Lead("Pick as many as you like.", impl, 6)
                } else {
                    impl.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
