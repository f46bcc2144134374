/*
 * Replaces the include sheet's whole selection with the ids of one group of a SharePick. Kind 0
 * takes the manual items and any other kind takes the set items. The ids are collected in list
 * order and turned into a set, so earlier selections are dropped rather than merged.
 */
package com.ixlaren.drop.ui.market;

import androidx.compose.runtime.MutableState;

import com.ixlaren.drop.market.SharePick;
import com.ixlaren.drop.market.SharePickItem;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/** Replaces the selection with the manual items (kind 0) or the set items (any other kind). */
public final class MarketIncludeSheetPickSelect implements Function0 {
    /**
     * 0 selects the manual group; every other value selects the sets group.
     */
    public final int kind;
    public final SharePick pick;
    public final MutableState selected;

    public MarketIncludeSheetPickSelect(SharePick pick, MutableState selected, int kind) {
        this.kind = kind;
        this.pick = pick;
        this.selected = selected;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    ArrayList manual = pick.manual;
                    // Sized to the list up front, since exactly one id is added per item.
                    ArrayList ids = new ArrayList<>(manual.size());
                    int size = manual.size();
                    int i = 0;
                    while (i < size) {
                        Object item = manual.get(i);
                        i++;
                        // Every element must be a SharePickItem, or the cast throws
                        // ClassCastException.
                        ids.add(((SharePickItem) item).id);
                    }
                    // toSet drops repeated ids and keeps first-seen order. Example: manual items
                    // with ids x, y, x give {x, y}. An empty manual list gives an empty set, which
                    // clears the selection.
                    Set set = CollectionsKt.toSet(ids);
                    selected.setValue(set);
                    break;
                }
            default:
                {
                    // Same steps as the manual branch, applied to the sets group.
                    ArrayList sets = pick.sets;
                    ArrayList ids = new ArrayList<>(sets.size());
                    int size = sets.size();
                    int i = 0;
                    while (i < size) {
                        Object item = sets.get(i);
                        i++;
                        ids.add(((SharePickItem) item).id);
                    }
                    Set set = CollectionsKt.toSet(ids);
                    selected.setValue(set);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
