package com.ixlaren.drop.ui.rules.editor;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;

import com.ixlaren.drop.core.model.DoStep;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Recomposition entry that re-invokes SequenceStepCard with the captured arguments. */
public final class SequenceStepCardSlot implements Function2 {
    public final int $stepIndex;
    public final DoStep $step;
    public final int $stepCount;
    public final List $before;
    public final List $after;
    public final List $values;
    public final boolean $enabled;
    public final Function1 $onChange;
    /**
     * Stored as Object and cast back to List on invoke. The constructor only accepts a List, so
     * the cast holds.
     */
    public final Object $labels;
    public final List $items;
    public final Map $lookup;
    public final Function1 $onSelect;
    public final Function0 $options;
    public final Function0 $onRemove;

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The second argument is unboxed and then ignored.
        ComposerImpl composer = (ComposerImpl) p1;
        ((Integer) p2).intValue();
        // Arguments pass through in the order the constructor received them, followed by the
        // composer.
        ZoneRowKt.SequenceStepCard(
                this.$stepIndex,
                this.$step,
                this.$stepCount,
                this.$before,
                this.$after,
                this.$values,
                this.$enabled,
                this.$onChange,
                (List) this.$labels,
                this.$items,
                this.$lookup,
                this.$onSelect,
                this.$options,
                this.$onRemove,
                composer,
                AnchoredGroupPath.updateChangedFlags(1));
        return Unit.INSTANCE;
    }

    public SequenceStepCardSlot(
            int $stepIndex,
            DoStep $step,
            int $stepCount,
            List $before,
            List $after,
            List $values,
            boolean $enabled,
            Function1 $onChange,
            List $labels,
            List $items,
            Map $lookup,
            Function1 $onSelect,
            Function0 $options,
            Function0 $onRemove,
            int $changed) {
        this.$stepIndex = $stepIndex;
        this.$step = $step;
        this.$stepCount = $stepCount;
        this.$before = $before;
        this.$after = $after;
        this.$values = $values;
        this.$enabled = $enabled;
        this.$onChange = $onChange;
        this.$labels = $labels;
        this.$items = $items;
        this.$lookup = $lookup;
        this.$onSelect = $onSelect;
        this.$options = $options;
        this.$onRemove = $onRemove;
    }
}
