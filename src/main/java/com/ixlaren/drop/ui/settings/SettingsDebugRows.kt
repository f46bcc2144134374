/*
 * Supplies the body of a column of settings rows as a function of ColumnScope, Composer and an Int
 * flag word, where classId chooses which group of rows is drawn. Every branch uses the same guard:
 * it composes its rows only when the Composer's shouldExecute accepts the flags, and otherwise
 * calls skipToGroupEnd so the Composer skips that group. Rows read the current value from the held
 * Settings snapshot and send changes to SettingsViewModel setters. In each branch, only the first
 * row passes divider = true. The ColumnScope argument is not used directly.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontFamily
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.theme.a11yFontFamily

internal class SettingsDebugRows(
    private val classId: Int,
    private val settings: Settings,
    private val model: SettingsViewModel,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) = when (classId) {
            0 -> {
                // The mask 17 keeps bits 0 and 4 of p3. The first argument is false only when bit
                // 4 is set and bit 0 is clear: p3 = 16 gives false, while p3 = 17 or p3 = 0 give
                // true. Bit 0 alone is passed as the second argument.
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    FrostRow(
                        label = "Debug overlay",
                        sub = "test rect and capture stats over the screen",
                        trailing = { FrostToggle(settings.debugOverlay, { model.setDebugOverlay(it) }) },
                        divider = true,
                    )
                }else p2.skipToGroupEnd()
            }

            1 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    // Draws one FontRow per FONT_CHOICES entry, destructured into id, title and
                    // sample. A row is marked active when its id equals settings.uiFont, so
                    // duplicate ids would mark several rows active.
                    FONT_CHOICES.forEachIndexed { i, (id, title, sample) ->
                        // each choice previews in its own font, falling back to the default
                        val font = a11yFontFamily(id) ?: FontFamily.Default
                        FontRow(
                            title = title, sample = sample, fontFamily = font,
                            active = settings.uiFont == id, divider = i == 0,
                            onClick = { model.setUiFont(id) },
                        )
                    }
                }else p2.skipToGroupEnd()
            }
            2 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    // The format lambda truncates with toInt, so a weight of 612.7 shows as 612.
                    SliderRow("Font weight", settings.uiFontWeight, 400f..700f,
                        { model.setUiFontWeight(it) }, steps = 2, divider = true,
                        format = { it.toInt().toString() })
                    // Text size and spacing labels add a percent sign to the truncated value, so
                    // 125.0 shows as 125%.
                    SliderRow("Text size", settings.uiTextScale, 100f..150f,
                        { model.setUiTextScale(it) }, steps = 4, format = { "${it.toInt()}%" })
                    SliderRow("Text spacing", settings.uiTextSpacing, 100f..200f,
                        { model.setUiTextSpacing(it) }, steps = 4, format = { "${it.toInt()}%" })
                    // Reset makes the single model call resetUiTextAccessibility instead of using
                    // the three slider setters.
                    FrostRow(
                        "Reset text settings",
                        trailing = {
                            TextButton(onClick = { model.resetUiTextAccessibility() }) { Text("Reset") }
                        },
                    )
                }else p2.skipToGroupEnd()
            }
            3 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    // The speech and system audio rows use NotOnPhoneSwitch rather than
                    // FrostToggle, as the blink row does below.
                    FrostRow(
                        "Speech (microphone)", sub = "feeds rules that trigger on speech", divider = true,
                        trailing = { NotOnPhoneSwitch(settings.speechEnabled, { model.setSpeechEnabled(it) }) },
                    )
                    FrostRow(
                        "System audio", sub = "transcribes what the phone plays. leave off unless a rule needs it",
                        trailing = { NotOnPhoneSwitch(settings.audioOutEnabled, { model.setAudioOutEnabled(it) }) },
                    )
                }else p2.skipToGroupEnd()
            }
            4 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    // Passing sub = null leaves this toggle without a subtitle, unlike the two
                    // toggles after it.
                    ToggleRow(
                        "Bias towards trigger words",
                        sub = null,
                        checked = settings.speechBias,
                        onCheckedChange = { model.setSpeechBias(it) },
                        divider = true,
                    )
                    ToggleRow(
                        "Silero VAD",
                        sub = "skip silence before transcribing",
                        checked = settings.speechVad,
                        onCheckedChange = { model.setSpeechVad(it) },
                    )
                    ToggleRow(
                        "Beam search",
                        sub = "slower, more accurate. off = greedy",
                        checked = settings.speechBeam,
                        onCheckedChange = { model.setSpeechBeam(it) },
                    )
                }else p2.skipToGroupEnd()
            }
            5 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    FrostRow(
                        "Blink detection", sub = "on device", divider = true,
                        trailing = { NotOnPhoneSwitch(settings.blinkEnabled, { model.setBlinkEnabled(it) }) },
                    )
                }else p2.skipToGroupEnd()
            }
            6 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    FrostRow(
                        "Camera",
                        trailing = {
                            Seg(
                                BLINK_CAMERAS, BLINK_CAMERAS.indexOf(settings.blinkCamera).coerceAtLeast(0),
                                { model.setBlinkCamera(BLINK_CAMERAS[it]) },
                            )
                        },
                        divider = true,
                    )
                    // BlinkTestButton takes no arguments here, so it receives neither settings nor
                    // model from this group.
                    FrostRow("Blink test", trailing = { BlinkTestButton() })
                    // A stored sensitivity of 0 clamps to index 0, and tapping that segment stores
                    // 1. Only this Seg passes slider = true.
                    FrostRow(
                        "Blink sensitivity",
                        trailing = {
                            // sensitivity 1..5 maps onto segment indices 0..4
                            val v = (settings.blinkSensitivity - 1).coerceIn(0, 4)
                            Seg((1..5).map { it.toString() }, v, { model.setBlinkSensitivity(it + 1) }, slider = true)
                        },
                    )
                }else p2.skipToGroupEnd()
            }
            7 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    // Text detection and visual detection bind through FrostToggle, unlike the
                    // NotOnPhoneSwitch rows above.
                    FrostRow(
                        "Text detection", sub = "OCR · ML Kit, bundled", divider = true,
                        trailing = { FrostToggle(settings.textEnabled, { model.setTextEnabled(it) }) },
                    )
                }else p2.skipToGroupEnd()
            }
            8 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    FrostRow(
                        "Visual detection", sub = "NSFW detector · ONNX Runtime", divider = true,
                        trailing = { FrostToggle(settings.nsfwEnabled, { model.setNsfwEnabled(it) }) },
                    )
                }else p2.skipToGroupEnd()
            }
            9 -> {
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    FrostRow(
                        "Intiface / Buttplug", divider = true,
                        trailing = { FrostToggle(settings.intifaceEnabled, { model.setIntifaceEnabled(it) }) },
                    )
                }else p2.skipToGroupEnd()
            }
            else -> {
                // Any classId outside 0..9, including negative ids, renders the OpenShock row.
                if (p2.shouldExecute(p3 and 17 != 16, p3 and 1)) {
                    FrostRow(
                        "OpenShock",
                        trailing = { FrostToggle(settings.openShockEnabled, { model.setOpenShockEnabled(it) }) },
                        divider = true,
                    )
                }else p2.skipToGroupEnd()
            }
        }
}
