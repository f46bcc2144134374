package com.ixlaren.drop.ui.rules.setups;

import androidx.compose.foundation.lazy.LazyDslKt;

import java.util.List;

import kotlin.Pair;

/**
 * Word lists built once at class load; list order follows array order.
 */
public abstract class SetupVocabKt {
    public static final List RS_FACE;
    public static final List RS_LEWD;
    public static final List RS_NUDE;

    static {
        // Each Pair holds a short word and a key string; keys mix case styles, so keep every key
        // exactly as written.
        Pair[] nudePairs = {new Pair("breasts", "FEMALE_BREAST_EXPOSED"), new Pair("vulva", "FEMALE_GENITALIA_EXPOSED"), new Pair("penis", "MALE_GENITALIA_EXPOSED"), new Pair("buttocks", "BUTTOCKS_EXPOSED"), new Pair("anus", "ANUS_EXPOSED"), new Pair("sex", "make_love")};
        Pair[] lewdPairs = {new Pair("covered breasts", "FEMALE_BREAST_COVERED"), new Pair("covered crotch", "FEMALE_GENITALIA_COVERED"), new Pair("covered buttocks", "BUTTOCKS_COVERED"), new Pair("bare chest", "MALE_BREAST_EXPOSED"), new Pair("belly", "BELLY_EXPOSED"), new Pair("armpits", "ARMPITS_EXPOSED"), new Pair("feet", "FEET_EXPOSED")};
        Pair[] facePairs = {new Pair("female face", "FACE_FEMALE"), new Pair("male face", "FACE_MALE")};
        // These lists are read-only constants shared by every caller.
        RS_NUDE = LazyDslKt.listOf(nudePairs);
        RS_LEWD = LazyDslKt.listOf(lewdPairs);
        RS_FACE = LazyDslKt.listOf(facePairs);
    }
}
