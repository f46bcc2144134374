/*
 * Ticks or unticks all rules of one SharePickLevel at once in the include sheet's shared
 * selection. Kind 0 adds the ids of the level's rules to the current set, and any other kind
 * removes them. Ids outside the level stay as they are. In both cases a new set is written back to
 * the state.
 */
package com.ixlaren.drop.ui.market;

import androidx.compose.runtime.MutableState;

import com.ixlaren.drop.market.SharePickItem;
import com.ixlaren.drop.market.SharePickLevel;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

/** Ticks (kind 0) or unticks (any other kind) every rule of a level in the selection. */
public final class MarketIncludeSheetRuleToggle implements Function0 {
    /**
     * 0 adds the level's rule ids; every other value removes them.
     */
    public final int kind;
    public final SharePickLevel level;
    public final MutableState selected;

    public MarketIncludeSheetRuleToggle(SharePickLevel level, MutableState selected, int kind) {
        this.kind = kind;
        this.level = level;
        this.selected = selected;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    MutableState state = selected;
                    // Read before the new set is built, so the result is based on the selection as
                    // it stands when the action fires.
                    Set current = (Set) state.getValue();
                    ArrayList rules = level.rules;
                    // Gathers one id per rule in list order; each rule must be a SharePickItem or
                    // the cast below throws.
                    ArrayList ids = new ArrayList<>(rules.size());
                    int size = rules.size();
                    int i = 0;
                    while (i < size) {
                        Object rule = rules.get(i);
                        i++;
                        ids.add(((SharePickItem) rule).id);
                    }
                    // Union with the current selection. Example: current {a, d} and rules a, b, c
                    // give {a, d, b, c}; an id already present is not doubled.
                    state.setValue(SetsKt.plus(current, ids));
                    break;
                }
            default:
                {
                    MutableState state = selected;
                    Set current = (Set) state.getValue();
                    ArrayList rules = level.rules;
                    ArrayList ids = new ArrayList<>(rules.size());
                    int size = rules.size();
                    int i = 0;
                    while (i < size) {
                        Object rule = rules.get(i);
                        i++;
                        ids.add(((SharePickItem) rule).id);
                    }
                    // Removes each rule id from the current selection. Example: current {a, d} and
                    // rules a, b, c give {d}. If there are no rules, the contents do not change,
                    // but a new set is still stored.
                    state.setValue(SetsKt.minus(current, (Iterable) CollectionsKt.toSet(ids)));
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
