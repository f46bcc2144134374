package com.ixlaren.drop.market;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.collections.CollectionsKt__MutableCollectionsKt;

public final class SharePick {
    public final ArrayList levels;
    public final ArrayList manual;
    public final ArrayList sets;
    public final ArrayList effects;

    /**
     * Lists are kept by reference, so getRuleIds reflects later edits to levels or their rules.
     */
    public SharePick(ArrayList levels, ArrayList manual, ArrayList sets, ArrayList effects) {
        this.levels = levels;
        this.manual = manual;
        this.sets = sets;
        this.effects = effects;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SharePick)) return false;
        SharePick that = (SharePick) o;
        return levels.equals(that.levels) && manual.equals(that.manual) && sets.equals(that.sets) && effects.equals(that.effects);
    }

    // ids of every rule across all levels, in level order
    public ArrayList getRuleIds() {
        // A new list is built on each call, so changing the result never alters this pick.
        ArrayList list = new ArrayList();
        ArrayList levels = this.levels;
        int size = levels.size();
        int i = 0;
        while (true) {
            // Levels are visited by index, in stored order. An empty levels list yields an empty
            // result.
            if (!(i < size)) break;
            Object element = levels.get(i);
            i += 1;
            SharePickLevel level = (SharePickLevel) element;
            final ArrayList rules = level.rules;
            final int sizeHint = CollectionsKt__IterablesKt.collectionSizeOrDefault(rules, 10);
            final ArrayList dest = new ArrayList(sizeHint);
            Iterator ruleIterator = rules.iterator();
            while (ruleIterator.hasNext()) {
                Object rule = ruleIterator.next();
                dest.add(((SharePickItem) rule).id);
            }
            // Rule ids are appended in rule order. A level with no rules adds nothing, and
            // duplicate ids are kept.
            CollectionsKt__MutableCollectionsKt.addAll(list, dest);
        }
        return list;
    }

    @Override
    public int hashCode() {
        int result = levels.hashCode() * 31;
        result = (manual.hashCode() + result) * 31;
        result = (sets.hashCode() + result) * 31;
        return effects.hashCode() + result;
    }

    @Override
    public String toString() {
        return "SharePick(levels=" + levels + ", manual=" + manual + ", sets=" + sets + ", effects=" + effects + ")";
    }
}
