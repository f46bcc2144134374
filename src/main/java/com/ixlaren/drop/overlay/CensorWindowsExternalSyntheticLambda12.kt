/*
 * Implements many unrelated three-argument callbacks in one class and chooses one by an integer id
 * fixed at construction. Each branch casts the single captured value and the three untyped
 * arguments to the types it expects, so the id and the captured value must be paired correctly.
 * Branch 0 is a layout measure step, branch 1 builds an ONNX Runtime session for NSFW detection,
 * and branch 2 writes a rounded-rectangle outline into a path. Most other branches are Compose
 * content bodies that receive a Composer and change flags. The last branches unlock a coroutine
 * mutex or release a semaphore.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.ixlaren.drop.overlay

import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.BootstrapKtExternalSyntheticLambda5
import com.ixlaren.drop.BootstrapKtExternalSyntheticLambda6
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwSession
import com.ixlaren.drop.capture.nsfw.OrtNsfwDetector
import com.ixlaren.drop.capture.ocr.PpOcrExternalSyntheticLambda0
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.data.PresetsExternalSyntheticLambda0
import com.ixlaren.drop.effects.ClockUseKt
import com.ixlaren.drop.market.NsfwFitNotice
import com.ixlaren.drop.online.control.PauseSpan
import com.ixlaren.drop.toys.ToyDevice
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.home.HomeScreenKtHomeScreen31
import com.ixlaren.drop.ui.onboarding.ForkPageKtExternalSyntheticLambda4
import com.ixlaren.drop.ui.profiles.SealedEdit
import com.ixlaren.drop.ui.rules.RulesHomeKtExternalSyntheticLambda0
import com.ixlaren.drop.ui.rules.setups.AffirmValues
import com.ixlaren.drop.ui.rules.setups.SetupFormsKt
import com.ixlaren.drop.ui.rules.setups.SetupId
import com.ixlaren.drop.ui.settings.HintsKt
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.support.ComposableSingletonsSupportScreenKt
import com.ixlaren.drop.ui.theme.BackdropKtExternalSyntheticLambda0
import com.ixlaren.drop.ui.theme.DropColors
import java.io.File
import java.util.Locale
import kotlin.collections.`AbstractMap$$ExternalSyntheticLambda0`
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl

/**
 * Holds only the branch id and one captured value, so every call with the same arguments runs the
 * same code; a captured value of the wrong type fails with a ClassCastException only when invoke
 * runs, not at construction.
 */
class CensorWindowsExternalSyntheticLambda12(
    val classId: Int, val captured: Any?,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Always builds branch 15 around the given mutex; the owner argument is not stored.
     */
    constructor(mutex: MutexImpl, owner: MutexImpl.CancellableContinuationWithOwner) : this(15, mutex)

    /**
     * The meaning of p1, p2 and p3 differs by branch: a measure scope, measurable and constraints
     * in branch 0, a file and two sizes in branch 1, and for the Compose branches an optional
     * scope, the Composer and the change flags.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId) {
            0 -> {
                val instance = captured as EffectInstance
                val scope = p1 as MeasureScope
                val measurable = p2 as Measurable
                val constraints = p3 as Constraints
                // Measure the content at exactly the cover box size.
                val box = MovingWindowsKt.coverBox(instance.region, false)
                val width = box.w
                val height = box.h
                val placeable = measurable.measure(Constraints.fixed(width, height))
                // Example: a 300×200 box under a maximum width of 250 yields a 250×200 layout,
                // while the placeable keeps its 300 px width and may overflow the reported bounds.
                scope.layout(
                    constraints.constrainWidth(width),
                    constraints.constrainHeight(height),
                    emptyMap(),
                    PpOcrExternalSyntheticLambda0(24, placeable) as (Placeable.PlacementScope) -> Unit,
                )
            }

            1 -> {
                val detector = captured as OrtNsfwDetector
                val file = p1 as File
                val firstSize = p2 as Int
                val secondSize = p3 as Int
                val model = detector.model
                val processing = detector.processing
                // A value of "nnapi" passes true then false for the two flags; any other value
                // passes false then true, which the log below reports as XNNPACK.
                val session: OrtSession = try {
                    NsfwSession.build(
                        model, file, processing == "nnapi",
                        processing != "nnapi", 2, firstSize, secondSize
                    )
                } catch (e: Exception) {
                    // Retry with a plain CPU session when the accelerated one cannot be built.
                    Log.w(
                        "OrtNsfwDetector",
                        "nsfw: " + (if (processing == "nnapi") "NNAPI" else "XNNPACK") +
                            " session failed, falling back to CPU",
                        e
                    )
                    // Both acceleration flags are false here; if this second build also throws,
                    // the exception propagates to the caller with no further retry.
                    NsfwSession.build(model, file, false, false, 2, firstSize, secondSize)
                }
                session
            }

            2 -> {
                val spec = captured as LabelledCensorSpec
                val path = p1 as Path
                val size = p2 as Size
                // Example: if dialogScale returns 2, a Macos box gets 20 px corners and every
                // other style gets 24 px corners.
                val baseRadius = if (spec.style == CensorStyle.Macos) 10.0f else 12.0f
                val width = size.width
                val height = size.height
                val radius = ClockUseKt.dialogScale(width, height) * baseRadius
                // The rectangle spans the whole size from the origin, so the path must be in the
                // box's local coordinates; the path is mutated in place and nothing is returned.
                path.addRoundRect(RoundRect(0.0f, 0.0f, width, height, CornerRadius(radius, radius)))
                Unit
            }

            3 -> {
                val onSelect = captured as Function1<*, *>
                val composer = p2 as Composer
                val flags = p3 as Int
                // The body runs unless the flags show the inputs are unchanged and the lowest bit,
                // which is passed as the force flag, is clear; on skip, skipToGroupEnd keeps the
                // previously emitted UI.
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // One menu row is emitted per PauseSpan entry in declaration order; remembered
                    // slots are positional, so the order and count of remember calls in this loop
                    // must stay the same between compositions.
                    for (span in PauseSpan.entries) {
                        val label = span.label
                        // The click callback is rebuilt when either the selection handler or the
                        // span's position changes, otherwise the cached one is reused.
                        val changed = composer.changed(onSelect) or composer.changed(span.ordinal)
                        var onClick = composer.rememberedValue()
                        if (changed || onClick === Composer.Empty) {
                            onClick = BootstrapKtExternalSyntheticLambda5(onSelect, span, 14)
                            composer.updateRememberedValue(onClick)
                        }
                        // Only PowerOff gets the power icon; every other span shows the clock
                        // icon.
                        val icon = if (span == PauseSpan.PowerOff) FrostIcons.power else FrostIcons.clock
                        val item = MenuItem(label, onClick as Function0<Unit>, icon = icon)
                        var onDismiss = composer.rememberedValue()
                        // This dismiss callback takes no keys, so it is created once per slot and
                        // never rebuilt.
                        if (onDismiss === Composer.Empty) {
                            onDismiss = PresetsExternalSyntheticLambda0(27)
                            composer.updateRememberedValue(onDismiss)
                        }
                        FormatKt.MenuRow(item, onDismiss as Function0<Unit>, null, null, composer, 48, 12)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            4 -> {
                val content = captured as Function2<Composer, Int, Unit>
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // Passes change flags of 0, so the wrapped content decides for itself whether
                    // to skip.
                    content.invoke(composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            5 -> {
                val copyOk = (captured as SealedEdit.Question).copyOk
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    if (copyOk) {
                        // The two branches open replace groups with different keys, so toggling
                        // copyOk swaps the whole group instead of reusing slots laid out for the
                        // other branch.
                        composer.startReplaceGroup(1110684128)
                        Spacer(Modifier.height(8.dp), composer, 6)
                        var onCopy = composer.rememberedValue()
                        if (onCopy === Composer.Empty) {
                            onCopy = RulesHomeKtExternalSyntheticLambda0(13)
                            composer.updateRememberedValue(onCopy)
                        }
                        FormatKt.FrostButton(
                            "Edit a copy", onCopy as Function0<Unit>, null, ButtonVariant.Primary, null, null,
                            true, false, composer, 1575990, 180
                        )
                    } else {
                        composer.startReplaceGroup(1104505549)
                    }
                    // Closes whichever replace group was opened above; both paths must reach this
                    // call for the group structure to stay balanced.
                    composer.endReplaceGroup()
                    Spacer(Modifier.height(8.dp), composer, 6)
                    var onEdit = composer.rememberedValue()
                    if (onEdit === Composer.Empty) {
                        onEdit = RulesHomeKtExternalSyntheticLambda0(14)
                        composer.updateRememberedValue(onEdit)
                    }
                    // This button is Primary only when no "Edit a copy" button is shown, and
                    // Secondary otherwise, so exactly one primary button appears.
                    FormatKt.FrostButton(
                        "Edit anyway", onEdit as Function0<Unit>, null,
                        if (copyOk) ButtonVariant.Secondary else ButtonVariant.Primary, null, null, true, false,
                        composer, 1572918, 180
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            6 -> {
                val notice = captured as NsfwFitNotice
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    for (cls in notice.classes as List<String>) {
                        // Lowercasing uses the root locale so the result does not depend on the
                        // device language; example: "SOME_CLASS" becomes the chip text "some
                        // class".
                        val lower = cls.lowercase(Locale.ROOT)
                        FormatKt.Chip(
                            lower.replace('_', ' '), null, false, false,
                            false, null, null, null, composer, 0, 254
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            7 -> {
                val vector = captured as ImageVector
                val scope = p1 as BoxScope
                val composer = p2 as Composer
                var flags = p3 as Int
                // When the scope's change bits are unset, they are filled in: 4 if the scope
                // changed, 2 if it did not.
                if ((flags and 6) == 0) {
                    flags = flags or (if (composer.changed(scope)) 4 else 2)
                }
                // Example: with the scope unchanged, the flags gain 2; if bit 16 is also set and
                // the force bit is clear, the masked value is 18 and the body may be skipped.
                if (composer.shouldExecute((flags and 0x13) != 18, flags and 1)) {
                    Icon(
                        vector, null,
                        with(scope) { Modifier.size(18.dp).align(Alignment.Center) },
                        DropColors.Mut, composer, 3120, 0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            8 -> {
                val id = captured as SetupId
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    SetupFormsKt.SetupThumb(id, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            9 -> {
                val values = captured as AffirmValues
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    SetupFormsKt.PlainChips(values.phrases, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            10 -> {
                val models = captured as ArrayList<NsfwModel>
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // Only the first model's row gets true for the index == 0 argument; an empty
                    // list emits nothing.
                    models.forEachIndexed { index, model ->
                        FormatKt.FrostRow(
                            model.label, null, null, null, false, null, null, false, null,
                            HintsKt.`_lambda$_1851530789`, false, index == 0, false, false, composer, 805306368, 0, 13822
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            11 -> {
                val viewModel = captured as SettingsViewModel
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    // Each of the five callbacks below is keyed on the view model instance, so a
                    // new instance rebuilds all of them while the same instance reuses the cached
                    // ones.
                    val changedHypno = composer.changedInstance(viewModel)
                    var onHypno = composer.rememberedValue()
                    if (changedHypno || onHypno === Composer.Empty) {
                        onHypno = RulesHomeKtExternalSyntheticLambda0(viewModel, 16)
                        composer.updateRememberedValue(onHypno)
                    }
                    val size = ButtonSize.Small
                    FormatKt.FrostButton(
                        "Text \u201chypno\u201d", onHypno as Function0<Unit>, null, null, size, null, false, false,
                        composer, 24582, 236
                    )
                    val changedSleep = composer.changedInstance(viewModel)
                    var onSleep = composer.rememberedValue()
                    if (changedSleep || onSleep === Composer.Empty) {
                        onSleep = RulesHomeKtExternalSyntheticLambda0(viewModel, 17)
                        composer.updateRememberedValue(onSleep)
                    }
                    FormatKt.FrostButton(
                        "Text \u201csleep\u201d", onSleep as Function0<Unit>, null, null, size, null, false,
                        false, composer, 24582, 236
                    )
                    val changedNsfw = composer.changedInstance(viewModel)
                    var onNsfw = composer.rememberedValue()
                    if (changedNsfw || onNsfw === Composer.Empty) {
                        // This callback is built from the view model, its class and the method
                        // name fireNsfwSeen; the same pattern follows for fireHeartRate and
                        // fireBlink.
                        val reference = HomeScreenKtHomeScreen31(
                            0, viewModel,
                            SettingsViewModel::class.java, "fireNsfwSeen", "fireNsfwSeen()V", 0, 0, 26
                        )
                        composer.updateRememberedValue(reference)
                        onNsfw = reference
                    }
                    FormatKt.FrostButton(
                        "NSFW 0.9", onNsfw as Function0<Unit>, null, null, size, null,
                        false, false, composer, 24582, 236
                    )
                    val changedHeartRate = composer.changedInstance(viewModel)
                    var onHeartRate = composer.rememberedValue()
                    if (changedHeartRate || onHeartRate === Composer.Empty) {
                        val reference = HomeScreenKtHomeScreen31(
                            0, viewModel,
                            SettingsViewModel::class.java, "fireHeartRate", "fireHeartRate()V", 0, 0, 27
                        )
                        composer.updateRememberedValue(reference)
                        onHeartRate = reference
                    }
                    FormatKt.FrostButton(
                        "Heart rate 130", onHeartRate as Function0<Unit>, null, null, size,
                        null, false, false, composer, 24582, 236
                    )
                    val changedBlink = composer.changedInstance(viewModel)
                    var onBlink = composer.rememberedValue()
                    if (changedBlink || onBlink === Composer.Empty) {
                        val reference = HomeScreenKtHomeScreen31(
                            0, viewModel,
                            SettingsViewModel::class.java, "fireBlink", "fireBlink()V", 0, 0, 28
                        )
                        composer.updateRememberedValue(reference)
                        onBlink = reference
                    }
                    FormatKt.FrostButton(
                        "Blink", onBlink as Function0<Unit>, null, null, size, null,
                        false, false, composer, 24582, 236
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            12 -> {
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    (captured as Iterable<*>).forEachIndexed { index, item ->
                        val device = item as ToyDevice
                        val kinds = device.kinds
                        // A device is drivable only when connected and exposing at least one output kind.
                        val drivable = device.connected && !kinds.isEmpty()
                        val name = device.name
                        var kindLabel = composer.rememberedValue()
                        // The label transform has no keys, so it is created once for this slot and
                        // reused for the device's kinds on every recomposition.
                        if (kindLabel === Composer.Empty) {
                            kindLabel = BackdropKtExternalSyntheticLambda0(26)
                            composer.updateRememberedValue(kindLabel)
                        }
                        // Kinds are joined with a middle dot; for example, two kinds become "first
                        // · second", using whatever text the label transform returns for each.
                        var summary = kinds.joinToString(
                            " \u00b7 ",
                            transform = kindLabel as (Any?) -> CharSequence
                        )
                        // An empty kinds list joins to an empty string, which is replaced by a
                        // fixed message.
                        if (summary.length == 0) {
                            summary = "no drivable outputs"
                        }
                        // The trailing content lambda captures drivable, so rows that differ only
                        // in that flag still get their own content.
                        FormatKt.FrostRow(
                            name, null, summary, FrostIcons.vibe, drivable, null, null, false, null,
                            rememberComposableLambda(
                                -618419806, true,
                                ForkPageKtExternalSyntheticLambda4(2, drivable), composer, 54
                            ),
                            false, index == 0, false, false,
                            composer, 805309440, 0, 13794
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            13 -> {
                val context = captured as Context
                val composer = p2 as Composer
                val flags = p3 as Int
                if (composer.shouldExecute((flags and 0x11) != 16, flags and 1)) {
                    val discord = FrostIcons.discord
                    // The first row's click handler is keyed on the Context instance, so a new
                    // Context rebuilds it.
                    val changedDiscord = composer.changedInstance(context)
                    var onDiscord = composer.rememberedValue()
                    if (changedDiscord || onDiscord === Composer.Empty) {
                        onDiscord = BootstrapKtExternalSyntheticLambda6(context, 18)
                        composer.updateRememberedValue(onDiscord)
                    }
                    FormatKt.FrostRow(
                        "Discord", null, "report bugs, ask questions", discord, false, null, null,
                        false, onDiscord as Function0<Unit>, ComposableSingletonsSupportScreenKt.`lambda$1085750180`,
                        false, true, false, false, composer, 805309830, 48, 13554
                    )
                    val globe = FrostIcons.globe
                    // The second row's handler is keyed the same way but has its own remembered
                    // slot, so the two handlers are cached independently.
                    val changedSite = composer.changedInstance(context)
                    var onSite = composer.rememberedValue()
                    if (changedSite || onSite === Composer.Empty) {
                        onSite = BootstrapKtExternalSyntheticLambda6(context, 15)
                        composer.updateRememberedValue(onSite)
                    }
                    FormatKt.FrostRow(
                        "website.example", null, null, globe, false, null, null, false,
                        onSite as Function0<Unit>, ComposableSingletonsSupportScreenKt.`_lambda$_1556978867`,
                        false, false, false, false, composer, 805309446, 0, 15606
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }

            14 -> {
                val handler = captured as `AbstractMap$$ExternalSyntheticLambda0`
                // p1 must be a Throwable, or the cast throws before the handler runs.
                handler.invoke(p1 as Throwable)
                Unit
            }

            15 -> {
                val mutex = captured as MutexImpl
                // The stored owner is cleared through the atomic field updater before unlocking,
                // and unlock is then called with a null owner.
                MutexImpl.`owner$volatile$FU`.set(mutex, null)
                mutex.unlock(null)
                Unit
            }

            else -> {
                (captured as SemaphoreAndMutexImpl).release()
                // Every id not handled above, including any negative or out-of-range value, ends
                // up here and releases the captured semaphore without reading the three arguments.
                Unit
            }
        }
    }
}
