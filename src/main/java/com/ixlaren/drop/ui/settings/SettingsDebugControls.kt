package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.Composer
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.Seg

/** Trailing toggle and segmented controls for the settings rows, one per [classId]. */
internal class SettingsDebugControls(
    private val classId: Int,
    private val settings: Settings,
    private val model: SettingsViewModel,
) : Function2<Composer, Int, Unit> {
    /**
     * Same skip rule as the rows, but on a two-bit mask. With 2 (bit 1 set, bit 0 clear) the
     * composer may skip, while 0 and 3 always run the body. Ids 19 and above reach the last
     * branch.
     */
    override fun invoke(p1: Composer, p2: Int) = when (classId) {
        0 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.debugOverlay, { model.setDebugOverlay(it) })
            }else p1.skipToGroupEnd()
        }
        1 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.autoUpdates, { model.setAutoUpdates(it) })
            }else p1.skipToGroupEnd()
        }

        2 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.disableAnimations, { model.setDisableAnimations(it) })
            }else p1.skipToGroupEnd()
        }
        3 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.startOnBoot, { model.setStartOnBoot(it) })
            }else p1.skipToGroupEnd()
        }
        4 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                // Labels come from FPS_LABELS but values come from FPS_OPTIONS, so both lists must
                // keep the same length and order. A limit not in FPS_OPTIONS shows the first
                // label.
                Seg(
                    FPS_LABELS, FPS_OPTIONS.indexOf(settings.captureFpsLimit).coerceAtLeast(0),
                    { model.setCaptureFpsLimit(FPS_OPTIONS[it]) }, slider = true,
                )
            }else p1.skipToGroupEnd()
        }
        5 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                // SPEECH_PROCESSING_LABELS must line up index for index with SPEECH_PROCESSING,
                // because the tapped index is looked up in the value list.
                Seg(
                    SPEECH_PROCESSING_LABELS,
                    SPEECH_PROCESSING.indexOf(settings.speechProcessing).coerceAtLeast(0),
                    { model.setSpeechProcessing(SPEECH_PROCESSING[it]) },
                )
            }else p1.skipToGroupEnd()
        }
        6 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                Seg(
                    BLINK_CAMERAS, BLINK_CAMERAS.indexOf(settings.blinkCamera).coerceAtLeast(0),
                    { model.setBlinkCamera(BLINK_CAMERAS[it]) },
                )
            }else p1.skipToGroupEnd()
        }

        7 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                // Same 1..5 to 0..4 mapping as the sensitivity row in SettingsDebugRows. Changing
                // one without the other would make the two controls disagree.
                val v = (settings.blinkSensitivity - 1).coerceIn(0, 4)
                Seg((1..5).map { it.toString() }, v, { model.setBlinkSensitivity(it + 1) }, slider = true)
            }else p1.skipToGroupEnd()
        }

        8 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                NotOnPhoneSwitch(settings.speechEnabled, { model.setSpeechEnabled(it) })
            }else p1.skipToGroupEnd()
        }

        9 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                NotOnPhoneSwitch(settings.audioOutEnabled, { model.setAudioOutEnabled(it) })
            }else p1.skipToGroupEnd()
        }

        10 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                NotOnPhoneSwitch(settings.blinkEnabled, { model.setBlinkEnabled(it) })
            }else p1.skipToGroupEnd()
        }

        11 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.benchmark, { model.setBenchmark(it) })
            }else p1.skipToGroupEnd()
        }

        12 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                // PROCESSING_LABELS must stay parallel to PROCESSING_OPTIONS, and an unknown
                // nsfwProcessing value shows the first label.
                Seg(
                    PROCESSING_LABELS, PROCESSING_OPTIONS.indexOf(settings.nsfwProcessing).coerceAtLeast(0),
                    { model.setNsfwProcessing(PROCESSING_OPTIONS[it]) },
                )
            }else p1.skipToGroupEnd()
        }

        13 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                // OCR_RES_OPTIONS serves as both labels and values, so each segment's text is
                // exactly the value it stores.
                Seg(
                    OCR_RES_OPTIONS, OCR_RES_OPTIONS.indexOf(settings.ocrResolution).coerceAtLeast(0),
                    { model.setOcrResolution(OCR_RES_OPTIONS[it]) }, slider = true,
                )
            }else p1.skipToGroupEnd()
        }

        14 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.ocrCoverUnread, { model.setOcrCoverUnread(it) })
            }else p1.skipToGroupEnd()
        }

        15 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.textEnabled, { model.setTextEnabled(it) })
            }else p1.skipToGroupEnd()
        }

        16 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.nsfwEnabled, { model.setNsfwEnabled(it) })
            }else p1.skipToGroupEnd()
        }

        17 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                // Labels are built from the same list the callback indexes, so label i always sets
                // OPENSHOCK_GAP_CHOICES[i]. Each choice is widened to Long for formatSecondsGap.
                val gapLabels = OPENSHOCK_GAP_CHOICES.map { formatSecondsGap(it.toLong()) }
                // A cooldown that is not among the choices shows the first segment and leaves the
                // stored value unchanged.
                val gapSel = OPENSHOCK_GAP_CHOICES.indexOf(settings.openShockCooldownMs).coerceAtLeast(0)
                Seg(gapLabels, gapSel, { model.setOpenShockCooldownMs(OPENSHOCK_GAP_CHOICES[it])}, slider = true)
            }else p1.skipToGroupEnd()
        }

        18 -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.intifaceEnabled, { model.setIntifaceEnabled(it) })
            }else p1.skipToGroupEnd()
        }

        else -> {
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                FrostToggle(settings.openShockEnabled, { model.setOpenShockEnabled(it) })
            }else p1.skipToGroupEnd()
        }
    }

}
