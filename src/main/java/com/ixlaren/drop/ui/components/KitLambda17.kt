package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.effects.ContentShaderLayer

/** Recompose callbacks that re-run [LabeledSlider] or [ContentShaderLayer] with the captured arguments. */
class KitLambda17 : (Composer, Int) -> Unit {

    private val classId: Int
    private val label: String
    private val value: Float
    private val onChange: ((Float) -> Unit)
    private val third: Any?
    private val fourth: Any?
    private val fifth: Any?
    private val changed: Int
    private val defaults: Int

    constructor(
        label: String,
        value: Float,
        onChange: ((Float) -> Unit),
        range: ClosedFloatingPointRange<Float>,
        modifier: Modifier,
        function: ((Float) -> Unit),
        changed: Int,
        defaults: Int,
    ) {
        classId = 0
        this.label = label
        this.value = value
        this.onChange = onChange
        third = range
        fourth = modifier
        fifth = function
        this.changed = changed
        this.defaults = defaults
    }

    /**
     * Class id 1 stores action in fifth, secondAction in third and thirdAction in fourth. Invoke
     * passes fifth, third, fourth, which restores the order ContentShaderLayer expects.
     */
    constructor(
        label: String,
        action: (() -> Unit),
        secondAction: (() -> Unit),
        thirdAction: (() -> Unit),
        value: Float,
        onValueChange: ((Float) -> Unit),
        changed: Int,
        defaults: Int,
    ) {
        classId = 1
        this.label = label
        fifth = action
        third = secondAction
        fourth = thirdAction
        this.value = value
        onChange = onValueChange
        this.changed = changed
        this.defaults = defaults
    }

    /**
     * force is ignored. changed or 1 sets bit 0 so the re-run is forced, and defaults is passed on
     * unchanged so parameters that used defaults keep them.
     */
    override fun invoke(composer: Composer, force: Int) {
        when (classId) {
            0 -> {
                LabeledSlider(
                    label,
                    value,
                    onChange,
                    third as ClosedFloatingPointRange<Float>,
                    fourth as Modifier,
                    fifth as ((Float) -> Unit),
                    composer,
                    updateChangedFlags(changed or 1),
                    defaults,
                )
            }

            else -> {
                // Any class id other than 0 re-runs ContentShaderLayer.
                ContentShaderLayer(
                    label,
                    fifth as (() -> Unit),
                    third as (() -> Unit),
                    fourth as (() -> Unit),
                    value,
                    onChange,
                    composer,
                    updateChangedFlags(changed or 1),
                    defaults,
                )
            }
        }
    }
}
