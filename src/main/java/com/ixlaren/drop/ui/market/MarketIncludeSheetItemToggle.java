/*
 * Handles the checked callback of one item's checkbox in the include sheet by writing a new id set
 * into the shared selection state. Checking builds a set with the item's id added; unchecking
 * builds one without it. Each kind runs the same steps, so kind does not change the result. The
 * state must already hold a Set.
 */
package com.ixlaren.drop.ui.market;

import androidx.compose.runtime.MutableState;

import com.ixlaren.drop.market.SharePickItem;

import java.util.Set;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

/** Adds the item's id to the selection when checked, removes it when unchecked. */
public final class MarketIncludeSheetItemToggle implements Function1 {
    /**
     * Chooses a switch branch; every branch applies the same toggle.
     */
    public final int kind;
    public final SharePickItem item;
    /**
     * Shared with the sheet; holds the Set of selected item ids that this callback replaces.
     */
    public final MutableState selected;

    public MarketIncludeSheetItemToggle(SharePickItem item, MutableState selected, int kind) {
        this.kind = kind;
        this.item = item;
        this.selected = selected;
    }

    @Override
    public final Object invoke(Object checked) {
        switch (kind) {
            case 0:
                {
                    String id = item.id;
                    // Unboxing means a null argument throws NullPointerException, and a
                    // non-Boolean throws ClassCastException.
                    boolean booleanValue = (Boolean) checked;
                    MutableState state = selected;
                    // plus and minus return new sets, so the state gets a fresh object instead of
                    // a mutated one. Example: selection {a, b}; checking c gives {a, b, c}, and
                    // unchecking a gives {b}. Adding an id already present, or removing an absent
                    // one, leaves the contents unchanged.
                    state.setValue(booleanValue ? SetsKt.plus((Set) state.getValue(), id)
                            : SetsKt.minus((Set) state.getValue(), id));
                    break;
                }
            case 1:
                {
                    String id = item.id;
                    boolean booleanValue = (Boolean) checked;
                    MutableState state = selected;
                    state.setValue(booleanValue ? SetsKt.plus((Set) state.getValue(), id)
                            : SetsKt.minus((Set) state.getValue(), id));
                    break;
                }
            default:
                {
                    String id = item.id;
                    boolean booleanValue = (Boolean) checked;
                    MutableState state = selected;
                    state.setValue(booleanValue ? SetsKt.plus((Set) state.getValue(), id)
                            : SetsKt.minus((Set) state.getValue(), id));
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
