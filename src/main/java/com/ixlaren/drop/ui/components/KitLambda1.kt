package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.TriggerClause
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.effects.KnobControl
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.TriggerSheet
import kotlinx.serialization.json.JsonElement

/** Recompose callbacks that re-run [ConfirmDialog], [KnobControl] or [TriggerSheet] with the captured arguments. */
class KitLambda1 : (Composer, Int) -> Unit {

    private val classId: Int
    private val first: Any?
    private val second: Any?
    private val third: Any?
    private val fourth: Any?
    private val fifth: Any?
    private val flag: Boolean
    private val changed: Int

    constructor(
        title: String,
        message: String,
        confirmText: String,
        onConfirm: (() -> Unit),
        onDismiss: (() -> Unit),
        flag: Boolean,
        changed: Int,
    ) {
        classId = 0
        first = title
        second = message
        third = confirmText
        fourth = onConfirm
        fifth = onDismiss
        this.flag = flag
        this.changed = changed
    }

    /**
     * Class id 2 stores onDismiss in fourth and onResult in fifth, the reverse of the parameter
     * order. Invoke passes fifth before fourth, so TriggerSheet gets them back in its own order.
     */
    constructor(
        text: String,
        arch: Arch?,
        settings: Settings?,
        onResult: ((TriggerClause) -> Unit),
        onDismiss: (() -> Unit),
        flag: Boolean,
        changed: Int,
    ) {
        classId = 2
        first = text
        second = arch
        third = settings
        fourth = onDismiss
        fifth = onResult
        this.flag = flag
        this.changed = changed
    }

    /**
     * Class id 1 takes flag as its third parameter but keeps it in its own field. The three
     * callbacks move up into third to fifth, and invoke puts flag back as KnobControl's third
     * argument.
     */
    constructor(
        knob: Knob,
        element: JsonElement?,
        flag: Boolean,
        function: ((JsonElement) -> Unit),
        action: (() -> Unit),
        onElement: ((JsonElement?) -> Unit),
        changed: Int,
    ) {
        classId = 1
        first = knob
        second = element
        third = function
        fourth = action
        fifth = onElement
        this.flag = flag
        this.changed = changed
    }

    /**
     * The force argument is ignored. Each re-run passes the captured changed flags with bit 0 set
     * (changed or 1), so the call runs again instead of being skipped.
     */
    override fun invoke(composer: Composer, force: Int) {
        when (classId) {
            0 -> {
                ConfirmDialog(
                    first as String,
                    second as String,
                    third as String,
                    fourth as (() -> Unit),
                    fifth as (() -> Unit),
                    flag,
                    composer,
                    updateChangedFlags(changed or 1),
                )
            }

            1 -> {
                KnobControl(
                    first as Knob,
                    second as JsonElement?,
                    flag,
                    third as ((JsonElement) -> Unit),
                    fourth as (() -> Unit),
                    fifth as ((JsonElement?) -> Unit),
                    composer,
                    updateChangedFlags(changed or 1),
                )
            }

            else -> {
                // Any class id other than 0 and 1 re-runs TriggerSheet. arch and settings must be
                // non-null by now, because these casts throw on null.
                TriggerSheet(
                    first as String,
                    second as Arch,
                    third as Settings,
                    fifth as ((TriggerClause) -> Unit),
                    fourth as (() -> Unit),
                    flag,
                    composer,
                    updateChangedFlags(changed or 1),
                )
            }
        }
    }
}
