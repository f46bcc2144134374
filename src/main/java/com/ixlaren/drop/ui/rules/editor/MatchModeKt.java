package com.ixlaren.drop.ui.rules.editor;

import androidx.compose.foundation.lazy.LazyDslKt;

import com.ixlaren.drop.core.model.MatchModeKind;
import com.ixlaren.drop.core.model.Phrase;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

/**
 * Match mode choices with their labels, and helpers that read a setting shared
 * by a group of phrases.
 */
public abstract class MatchModeKt {

    /**
     * Each mode is paired with its label, in the fixed order the static block builds: fuzzy,
     * contains, exact, long words.
     */
    public static final List MATCH_MODES;

    /** True when the group is non-empty and every phrase is case sensitive. */
    public static final boolean matchCaseOf(List group) {
        Object phrase;
        List phrases = group;
        // An empty group gives false, not a vacuous true.
        if (!phrases.isEmpty()) {
            List allPhrases = group;
            if (!allPhrases.isEmpty()) {
                Iterator it = allPhrases.iterator();
                while (true) {
                    if (it.hasNext()) {
                        phrase = it.next();
                        if (!((Phrase) phrase).caseSensitive) {
                            break;
                        }
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /** Minimum length of the first long-words phrase, or 8. */
    public static final int matchMinLenOf(List group) {
        Iterator it = group.iterator();
        Object found = null;
        while (true) {
            if (it.hasNext()) {
                Object next = it.next();
                if (((Phrase) next).mode == MatchModeKind.WordLength) {
                    found = next;
                    break;
                }
            } else {
                break;
            }
        }
        Phrase firstWLong = (Phrase) found;
        // Only the first long-words phrase is read. If its minLen is null the result is 8, even
        // when a later long-words phrase has a value.
        Integer num = firstWLong != null ? firstWLong.minLen : null;
        return num != null ? num.intValue() : 8;
    }

    /** The mode shared by every phrase, or Fuzzy when they differ. */
    public static final MatchModeKind matchModeOf(List group) {
        Phrase first = (Phrase) CollectionsKt.firstOrNull(group);
        MatchModeKind baseMode = first != null ? first.mode : null;
        // An empty group falls back to Fuzzy.
        MatchModeKind baseMode2 = baseMode != null ? baseMode : MatchModeKind.Fuzzy;
        List phrases = group;
        if (!phrases.isEmpty()) {
            Iterator it = phrases.iterator();
            while (it.hasNext()) {
                // Any mismatch gives Fuzzy, so [Exact, Exact] is Exact but [Exact, Contains] is
                // Fuzzy. That is the same result as a group that is really all Fuzzy.
                if (((Phrase) it.next()).mode != baseMode2) {
                    return MatchModeKind.Fuzzy;
                }
            }
        }
        return baseMode2;
    }

    /** True when the group is non-empty and every phrase matches whole words. */
    public static final boolean matchWholeWordOf(List group) {
        Object phrase;
        List phrases = group;
        // As with match case, an empty group gives false.
        if (!phrases.isEmpty()) {
            List allPhrases = group;
            if (!allPhrases.isEmpty()) {
                Iterator it = allPhrases.iterator();
                while (true) {
                    if (it.hasNext()) {
                        phrase = it.next();
                        if (!((Phrase) phrase).wholeWord) {
                            break;
                        }
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    static {
        Pair[] pairs = new Pair[4];
        MatchModeKind fuzzy = MatchModeKind.Fuzzy;
        pairs[0] = new Pair(fuzzy, "fuzzy");
        MatchModeKind contains = MatchModeKind.Contains;
        pairs[1] = new Pair(contains, "contains");
        MatchModeKind exact = MatchModeKind.Exact;
        pairs[2] = new Pair(exact, "exact");
        MatchModeKind wordLength = MatchModeKind.WordLength;
        pairs[3] = new Pair(wordLength, "long words");
        MATCH_MODES = LazyDslKt.listOf(pairs);
    }
}
