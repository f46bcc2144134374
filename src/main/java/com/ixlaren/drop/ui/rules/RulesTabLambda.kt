/*
 * Packs a set of small Compose callbacks and settings updates into one Function1, picking the
 * branch by classId and feeding each branch the boolean flag fixed at construction. The callbacks
 * cover graphics layer, semantics and draw scopes. invoke casts its receiver to the type the
 * chosen branch expects, so a caller must pair each classId with the matching receiver or the cast
 * throws ClassCastException. Branches 0 to 3 change the scope in place and return Unit. Every
 * other branch returns an updated copy of the Settings it was given, which the caller must keep.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors

// Shared lambda for several modifiers and settings toggles; classId selects the behaviour.
class RulesTabLambda(val classId: Int, val flag: Boolean) : Function1<Any?, Any?> {
    /**
     * The result is Unit for the scope branches and a new Settings for the rest, so callers that
     * store settings must use the return value rather than the receiver.
     */
    override fun invoke(receiver: Any?): Any? {
        // Any classId outside 0 to 27, including negative values, falls through to the last branch
        // and sets discordBurstEventsEnabled.
        return when (classId) {
            // A true flag turns the layer a quarter turn (90 degrees) about the Z axis; false
            // resets it to 0.
            0 -> {
                (receiver as androidx.compose.ui.graphics.ReusableGraphicsLayerScope).rotationZ =
                    if (flag) 90f else 0f
                Unit
            }
            1 -> {
                (receiver as androidx.compose.ui.semantics.SemanticsConfiguration).let {
                    // The description string depends only on flag and is set on every call.
                    it.contentDescription = if (flag) "Write lines" else "Type to unlock"
                }
                Unit
            }
            2 -> {
                val scope = receiver as androidx.compose.ui.graphics.drawscope.DrawScope
                if (flag) {
                    with(scope) {
                        // The line sits 1 dp above the bottom and is 2 dp thick, so it fills the
                        // last 2 dp. At density 2, y is height minus 2 px and the stroke of 4 px
                        // spans height minus 4 to height. With flag false nothing is drawn.
                        val y = size.height - 1.dp.toPx()
                        drawLine(
                            color = DropColors.Acc,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = 2.dp.toPx(),
                        )
                    }
                }
                Unit
            }
            3 -> {
                (receiver as androidx.compose.ui.semantics.SemanticsConfiguration).let {
                    // Only a false flag marks the node disabled; a true flag leaves the semantics
                    // unchanged.
                    if (!flag) it.disabled()
                }
                Unit
            }
            4 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(burstPopupEnabled = flag)
            5 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(hypnoSpiralEnabled = flag)
            6 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(promptRecorderEnabled = flag)
            7 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(writingRecorderEnabled = flag)
            8 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(writingDeviceParticipates = flag)
            9 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(persistentWritingStartEnabled = flag)
            10 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(writingNotePinOnExport = flag)
            11 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(completionNotificationEnabled = flag)
            12 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(flashProgressEnabled = flag)
            13 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(chasterProgressEnabled = flag)
            14 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(experimentalChasterAutoRollEnabled = flag)
            15 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(autoTaskRetryEnabled = flag)
            16 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(streakGoalEnabled = flag)
            // Same update as case 11.
            17 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(completionNotificationEnabled = flag)
            // Turning this off also turns off the dependent persistent start option.
            18 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .let {
                    // Turning the option on sets only writingNotePinOnExport and leaves
                    // persistentWritingStartEnabled as it was. So off then on yields pin true,
                    // persistent false, even if persistent was true before.
                    if (flag) it.copy(writingNotePinOnExport = true)
                    else it.copy(writingNotePinOnExport = false, persistentWritingStartEnabled = false)
                }
            // Same update as case 16.
            19 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(streakGoalEnabled = flag)
            20 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(writingDefaultFullscreen = flag)
            21 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(micTriggerEnabled = flag)
            22 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(triggerServiceEnabled = flag)
            // Same update as case 21.
            23 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(micTriggerEnabled = flag)
            24 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(triggerBatteryOptMessageShown = flag)
            25 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(chasterEnabled = flag)
            26 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(discordEnabled = flag)
            27 -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(discordRemindersEnabled = flag)
            else -> (receiver as com.ixlaren.drop.core.data.SettingsRepository.Settings)
                .copy(discordBurstEventsEnabled = flag)
        }
    }
}
